/*
 * Base class for tests that run the whole app against the test server. Every test gets its own
 * started server, and before each test the app's base URL preference points at it. start launches
 * the app and wraps it in a Screen that every other helper reads, so screen exists only after
 * start, startAs or openFromHome has run. views, find, showPage and pageWhere walk or flip the
 * current activity's views, and waitFor and sent poll through Screen.waitFor.
 */
package flipboard.launch

import android.content.SharedPreferences
import android.view.View
import android.view.ViewGroup
import flapserver.StandInServer
import flipboard.flip.FlipView
import flipboard.preference.FLPreferenceActivity
import flipboard.service.FlapClient
import flipboard.service.FlipboardManager
import flipboard.service.SharedPreferencesProvider
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass

/** What the tests that run the app share: the server stand-in, the app pointed at it, the screen and its waits. */
abstract class AppTest {
    /**
     * JUnit builds a new instance for each test method, so each test starts its own server, and
     * stopServer stops it afterwards.
     */
    protected val server: StandInServer = StandInServer.start()
    /**
     * Set only by start, so reading it before start, startAs or openFromHome throws
     * UninitializedPropertyAccessException.
     */
    protected lateinit var screen: Screen

    @Before
    fun pointAtServer() {
        // Runs before the preference write, so a recomposition left pending by the previous test's
        // looper reset is posted again before this test's app starts.
        ComposeFrames.unstick()
        // commit writes synchronously, so the URL is stored before any start launches the app.
        SharedPreferencesProvider.sharedPreferences.edit().putString(FlapClient.PREF_BASE_URL, server.baseUrl()).commit()
    }

    @After
    fun stopServer() = server.stop()

    companion object {
        /** The crash reporter hands a crash on to the handler it found, or ends the process: the tests' JVM goes on. */
        @JvmStatic
        @BeforeClass
        fun keepRunningAfterACrash() = Thread.setDefaultUncaughtExceptionHandler { thread, e -> System.err.println("$thread: $e") }
    }

    /** Starts the app from its launcher, with [settings] stored first, and waits for the first page of its section. */
    protected fun start(settings: SharedPreferences.Editor.() -> Unit = {}) {
        // The settings go through the same editor and are committed before launch, so the app sees
        // them on its first start.
        SharedPreferencesProvider.sharedPreferences.edit().apply(settings).commit()
        // Each start replaces screen, and with it the stack of screens that the previous Screen
        // kept below.
        screen = Screen(launch())
        // One idle runs first, so the launched activity's posted work and any screen it starts
        // next are handled before ready begins polling for texts.
        screen.idle()
        screen.ready()
    }

    /** Starts the app as the stand-in's user [uid] (its setting, read when the app's manager is made), with [settings]. */
    protected fun startAs(uid: String, settings: SharedPreferences.Editor.() -> Unit = {}) {
        // The uid and the settings are committed together before the manager is replaced, and
        // start is then called without settings because they are already stored.
        SharedPreferencesProvider.sharedPreferences.edit().putString(FlipboardManager.PREF_UID, uid).apply(settings).commit()
        FlipboardManager.instance = FlipboardManager()
        start()
    }

    /**
     * Starts the app and opens [title] from the home masthead's section switcher, as a person reaches it; a
     * [displayMode] ("Modern") is chosen first in Settings → Display mode.
     */
    protected fun openFromHome(title: String, settings: SharedPreferences.Editor.() -> Unit = {}, displayMode: String? = null) {
        start(settings)
        if (displayMode != null) {
            // Kept so that the back loop below can tell when it has returned to the home activity.
            val home = screen.activity
            FLPreferenceActivity.launch(home)
            screen.idle()
            screen.tap("Display mode")
            screen.tap("Classic")
            screen.tap(displayMode)
            // At most three backs, and each one only while a screen other than home is current, so
            // back is never pressed on home itself.
            repeat(3) { if (screen.activity !== home) screen.back() }
        }
        // A false result fails the test here, with no tap made on a label that is not shown.
        assertTrue(waitFor { "For You" in screen.texts() })
        screen.tap("For You")
        assertTrue(waitFor { title in screen.texts() })
        screen.tap(title)
    }

    /** The views of [root] that are shown, outer ones first. */
    protected fun views(root: View = screen.activity.window.decorView): Sequence<View> = generateSequence(listOf(root)) { level ->
        level.flatMap { (it as? ViewGroup)?.let { group -> (0 until group.childCount).map(group::getChildAt) } ?: emptyList() }.takeIf { it.isNotEmpty() }
    }.flatten().filter { it.isShown }

    /**
     * views walks one level at a time, so this gives the shown T nearest the root, or null when
     * none is shown.
     */
    protected inline fun <reified T : View> find(root: View = screen.activity.window.decorView): T? = views(root).filterIsInstance<T>().firstOrNull()

    /** Shows the section's page [page]. */
    protected fun showPage(page: Int) {
        // Jumps without animation. With no FlipView shown, only idle runs.
        find<FlipView>()?.setCurrentPage(page, false)
        screen.idle()
    }

    /** Shows the section's pages from the first until [shown], waiting for pages still to come: that page's index. */
    protected fun pageWhere(pages: Int = 14, shown: () -> Boolean): Int {
        // Stays -1 if no page below pages satisfies shown. waitFor then returns false and the
        // assertion fails.
        var found = -1
        assertTrue(waitFor {
            // Every retry starts again from page 0 and shows (and idles) each page until shown()
            // holds. With a match on page 3, pages 0 to 3 are shown and 3 is returned.
            found = (0 until pages).firstOrNull { showPage(it); shown() } ?: -1
            found >= 0
        })
        return found
    }

    /** Lets the app's requests to the stand-in finish, and the main thread run what they post, until [done]. */
    protected fun waitFor(done: () -> Boolean) = screen.waitFor(done)

    /** Waits for a request that the app sends in the background. */
    protected fun sent(test: (StandInServer.Call) -> Boolean) = waitFor { synchronized(server) { server.calls.any(test) } }
}
