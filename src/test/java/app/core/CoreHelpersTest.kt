/*
 * Drives the whole app under Robolectric to check video items, the messages shown after following
 * a topic, crash reports and activity items. Each test starts the app and moves through it by
 * visible text. It then asserts on the started activity, a toast, the texts on screen or the
 * bodies the crash ingestion received. The crash test starts the process twice by resetting the
 * crash reporter's singletons and calling the application's onCreate again.
 */
package app.core

import android.util.Base64
import android.widget.ImageView
import com.google.android.youtube.player.YouTubePlayerView
import com.microsoft.appcenter.AppCenter
import com.microsoft.appcenter.crashes.Crashes
import flipboard.activities.SectionActivity
import flipboard.activities.YouTubePlayerActivity
import flipboard.app.FlipboardApplication
import flipboard.app.R
import flipboard.crashes.CrashIngestion
import flipboard.gui.section.ItemDetailActivity
import flipboard.launch.AppTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

/** The app/core helpers where the running app uses them: video items, user comms, crash reports, activity items. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class CoreHelpersTest : AppTest() {
    /** Opens the "Watch" section from the home masthead's switcher and taps [text] on its pages. */
    private fun tapInWatch(text: String) {
        // Pages through the Watch section until a page shows the text, so that the tap lands on
        // the current page.
        openFromHome("Watch")
        pageWhere(4) { text in screen.texts() }
        screen.tap(text)
    }

    @Test
    fun aYouTubeVideoPlaysInTheAppsPlayer() {
        tapInWatch("Kelp forest dive, filmed in one take")
        assertTrue(screen.activity is YouTubePlayerActivity)
        // The player view holds the id of the video it was given, which shows that the item's
        // video id reached the player.
        assertEquals("kelp42", find<YouTubePlayerView>()!!.videoId)
    }

    @Test
    fun aVideoWithoutLinkIsNotSupported() {
        tapInWatch("Harbour timelapse")
        // The expected text is read from resources, so the check follows whatever string the
        // current locale gives.
        assertEquals(screen.activity.getString(R.string.nativeview_link_not_supported), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun anActivityOpensTheItemItRefersToWithItsImage() {
        tapInWatch("Ada Lane liked this")
        assertTrue(screen.activity is ItemDetailActivity)
        assertTrue("Owls of the old harbour" in screen.texts())
        // The detail screen carries the section id of the item that the activity refers to.
        assertEquals("space", screen.activity.intent.getStringExtra(ItemDetailActivity.EXTRA_SECTION_ID))
        // The image arrives asynchronously, so the drawable is waited for rather than read at
        // once.
        assertTrue(waitFor { find<ImageView>()?.drawable != null })
    }

    @Test
    fun followingATopicShowsTheAddedToHomeCommsInSequence() {
        start()
        // Opens the section straight from an intent instead of through the home switcher.
        screen.activity.startActivity(SectionActivity.createIntent(screen.activity, "watch", "link"))
        screen.idle()
        assertTrue(waitFor { "Watch" in screen.texts() })
        // Each message appears only after the previous one's button is tapped, so the order of
        // taps and waits is the sequence under test.
        screen.menu("menu_follow")
        assertTrue(waitFor { "Added to your home" in screen.texts() })
        screen.tap("Check it out")
        assertTrue(waitFor { "Swipe right to see it in For You" in screen.texts() })
        screen.tap("Got it")
        assertTrue(waitFor { "Swipe left to personalize it" in screen.texts() })
    }

    /** The app's start in a new process: App Center's instances are made anew. */
    private fun startProcess() {
        // Calls the private static unsetInstance by reflection on each class, so that onCreate
        // below builds the crash reporter anew, as in a new process.
        listOf(AppCenter::class.java, Crashes::class.java).forEach { it.getDeclaredMethod("unsetInstance").apply { isAccessible = true }.invoke(null) }
        (RuntimeEnvironment.getApplication() as FlipboardApplication).onCreate()
        Crashes.isEnabled().get() // answered once the crash reporter has started, in the background
    }

    @Test
    fun aCrashIsSentAtTheNextStartWithTheAdditionalInfo() {
        start()
        startProcess()
        // Throws on a separate thread and joins it, so the uncaught-exception handler records the
        // crash while the test thread goes on.
        Thread { error("test crash") }.apply { start(); join() }
        // The second start is the one that sends the crash stored after the first.
        startProcess()
        // Reads every body received, expands each one's logs array and keeps the entries whose
        // fileName is additional_info.txt. It is a lambda, so each call rereads the bodies
        // received so far.
        val attachments = { CrashIngestion.sent.flatMap { body -> JSONObject(body).getJSONArray("logs").let { logs -> (0 until logs.length()).map(logs::getJSONObject) } }
                .filter { it.optString("fileName") == "additional_info.txt" } }
        assertTrue(waitFor { attachments().isNotEmpty() })
        // The attachment's data is Base64 and is decoded before checking for the line with uid 0.
        assertTrue(String(Base64.decode(attachments().first().getString("data"), Base64.DEFAULT)).contains("userInfo: uid=0"))
    }
}
