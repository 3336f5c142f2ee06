/*
 * Starts the app from a plain main by running LaunchRun under JUnit, so that Robolectric sets up
 * the Android environment. run starts StandInServer and points the app's preferences at it. It
 * then builds a fresh FlipboardManager, launches the launcher activity and applies the steps from
 * launch.steps in order. After the start and after each step it prints the visible texts and
 * writes a PNG named after the step. launch() is shared with the tests: it resolves the activity
 * from the app's manifest for a launcher or link intent.
 */
package flipboard.launch

import android.content.Intent
import flapserver.StandInServer
import flipboard.service.FlapClient
import flipboard.service.FlipboardManager
import flipboard.service.SharedPreferencesProvider
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File
import kotlin.system.exitProcess

/**
 * The app's start command: runs the app under Robolectric with the server stand-in, starting from the
 * launcher's activity. It prints the visible texts and writes a PNG of the screen, then does each step
 * of -Dlaunch.steps (separated by ";"): tap:<text>, longtap:<text>, menu:<id name>, type:<text>, back, flip (to the next page),
 * open:<link> (a link opened in the app, such as an invite link).
 * -Dlaunch.uid sets the server's user id (pref_key_uid) of the stand-in's data: "0" (the default) is the anonymous reader.
 */
object AppLauncher {
    @JvmStatic
    fun main(args: Array<String>) {
        // JUnitCore runs LaunchRun with its Robolectric runner; failures print their traces, and
        // the exit code is 1 if any test failed.
        val result = JUnitCore.runClasses(LaunchRun::class.java)
        result.failures.forEach { println(it.trace) }
        exitProcess(if (result.wasSuccessful()) 0 else 1)
    }
}

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class LaunchRun {
    @Test
    fun run() {
        val server = StandInServer.start()
        // The base URL and uid are committed before the FlipboardManager is built, so the new
        // manager reads them.
        SharedPreferencesProvider.sharedPreferences.edit().putString(FlapClient.PREF_BASE_URL, server.baseUrl())
                .putString(FlipboardManager.PREF_UID, System.getProperty("launch.uid", "0")).commit()
        FlipboardManager.instance = FlipboardManager()
        val out = File(System.getProperty("launch.out", "target/launch"))
        val screen = Screen(launch())
        screen.idle()
        screen.ready()
        show(screen, File(out, "0-start.png"))
        // Splits on ";" and drops blank parts, so "tap:Ocean; ;back" gives the two steps
        // "tap:Ocean" and "back".
        val steps = System.getProperty("launch.steps", "").split(";").map { it.trim() }.filter { it.isNotEmpty() }
        steps.forEachIndexed { index, step ->
            println("== step ${index + 1}: $step")
            val arg = step.substringAfter(":", "")
            when (step.substringBefore(":")) {
                "tap" -> screen.tap(arg)
                "longtap" -> screen.tap(arg, long = true)
                "menu" -> screen.menu(arg)
                "type" -> screen.type(arg)
                "back" -> screen.back()
                "flip" -> screen.flip()
                "open" -> screen.open(arg)
                else -> error("unknown step $step")
            }
            screen.ready()
            // Screenshots are numbered from 1, after the 0-start.png taken before any step.
            show(screen, File(out, "${index + 1}.png"))
        }
        server.stop()
    }

    private fun show(screen: Screen, png: File) {
        // A card's content fades in after a few layout passes; a device's frames run them before a person looks.
        repeat(3) { screen.idle() }
        println("-- ${screen.activity.javaClass.simpleName}")
        screen.texts().forEach { println(it) }
        screen.png(png)
        println("(screen written to $png)")
    }
}

/** Starts the activity that the app's manifest names as the launcher's, or as the one for [main] (a link opened in the app). */
fun launch(main: Intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)): android.app.Activity {
    val app = RuntimeEnvironment.getApplication()
    // Only the app's own package is searched; the first match is taken, and first() throws if the
    // manifest declares none.
    val info = app.packageManager.queryIntentActivities(main.setPackage(app.packageName), 0).first().activityInfo
    @Suppress("UNCHECKED_CAST")
    val type = Class.forName(info.name) as Class<out android.app.Activity>
    // setClassName makes the intent explicit, and setup() runs the activity through create, start
    // and resume.
    return Robolectric.buildActivity(type, main.setClassName(app, info.name)).setup().get()
}
