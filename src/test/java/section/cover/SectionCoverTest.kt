/*
 * Opens the magazine mag_weekend by link after startAs, for a chosen uid and with the bell feature
 * on or off. It checks the cover against the test data and the server's recorded calls: the texts
 * shown, following and the unfollow confirmation, the notification subscription, and the core
 * actions bar. Dialog buttons are pressed through whichever AlertDialog class the app showed, and
 * the follow state is read from the last putState request.
 */
package section.cover

import android.content.DialogInterface
import androidx.appcompat.app.AlertDialog
import app.core.ExternalLinkHelper
import config.FeatureConfig
import flipboard.app.R
import flipboard.gui.section.CoreActionType
import flipboard.gui.section.CoreActionsBar
import android.app.AlertDialog as PlatformDialog
import flipboard.launch.AppTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

/** The cover page of the magazine "mag_weekend" of the stand-in data, opened from the app's start. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class SectionCoverTest : AppTest() {
    private fun openMagazine(uid: String = "0", bell: Boolean = false) {
        // The bell setting is committed along with the uid before the manager is rebuilt. uid
        // defaults to "0".
        startAs(uid) { putBoolean(FeatureConfig.PREF_MAGAZINE_SUBSCRIBE, bell) }
        ExternalLinkHelper.open(screen.activity, "mag_weekend", "test")
        screen.idle()
        assertTrue(waitFor { coverShown() })
    }

    private fun coverShown() = "Slow reads for Saturday and Sunday." in screen.texts()

    /**
     * The state of the last putState request. last throws if none was sent, and !! fails if it has
     * no state param.
     */
    private fun followedOnServer() = server.calls.last { it.endpoint == "social/putState" }.param("state")!!

    /**
     * The app may show either the AndroidX or the platform AlertDialog, and any other dialog fails
     * the cast.
     */
    private fun dialogButton(which: Int) = when (val dialog = ShadowDialog.getLatestDialog()) {
        is AlertDialog -> dialog.getButton(which)
        else -> (dialog as PlatformDialog).getButton(which)
    }

    @Test
    fun theCoverShowsTheMagazineAndItsContributors() {
        openMagazine()
        // Waits for the contributor's name before comparing the first five texts.
        assertTrue(waitFor { "Ada Lane" in screen.texts() })
        // The reader follows the magazine (the user's state on the server, read at the start).
        assertEquals(listOf("Weekend Reads", "Slow reads for Saturday and Sunday.", "A", "Ada Lane", "Following"), screen.texts().take(5))
    }

    @Test
    fun unfollowAsksFirstAndBothReachTheServer() {
        openMagazine(uid = "1002")
        screen.tap("Follow")
        // putState goes out in the background, so it is polled for.
        assertTrue(waitFor { server.calls.any { it.endpoint == "social/putState" } })
        assertTrue(followedOnServer().contains("mag_weekend"))
        // Following a magazine offers to add it to home: close that sheet.
        assertTrue(waitFor { ShadowDialog.getLatestDialog()?.isShowing == true })
        ShadowDialog.getLatestDialog().dismiss()
        screen.idle()
        screen.tap("Following")
        // The negative button cancels, so Following is still shown and nothing is awaited.
        dialogButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        screen.idle()
        assertTrue("Following" in screen.texts())
        screen.tap("Following")
        // The positive button confirms the unfollow, so the next putState's state no longer holds
        // mag_weekend.
        dialogButton(DialogInterface.BUTTON_POSITIVE).performClick()
        assertTrue(waitFor { !followedOnServer().contains("mag_weekend") })
        assertTrue("Follow" in screen.texts())
    }

    @Test
    fun theBellSubscribesAndUnsubscribesOnTheServer() {
        openMagazine(bell = true)
        // The bell is found by its label string, which follows the app's wording.
        screen.tap(screen.activity.getString(R.string.section_cover_notifications))
        // The subscription as uid "0" and the dialog that follows are awaited together.
        assertTrue(waitFor { server.subscribersOf("mag_weekend") == setOf("0") && ShadowDialog.getLatestDialog()?.isShowing == true })
        // The positive button returns to the cover, which is checked before the bell is tapped
        // again.
        dialogButton(DialogInterface.BUTTON_POSITIVE).performClick()
        assertTrue(waitFor { coverShown() })
        screen.tap(screen.activity.getString(R.string.section_cover_notifications))
        // The second tap unsubscribes, so the server's subscriber set empties.
        assertTrue(waitFor { server.subscribersOf("mag_weekend").isEmpty() })
    }

    @Test
    fun coreActionsLikeWithMagazineAndOpenComments() {
        openMagazine()
        // Searches the whole decor depth-first, hidden views included, unlike AppTest.find, which
        // skips hidden views.
        fun bar(view: android.view.View): CoreActionsBar? = view as? CoreActionsBar
            ?: (view as? android.view.ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { bar(group.getChildAt(it)) } }
        val coreActions = bar(screen.activity.window.decorView)!!
        // Invokes the bar's click callback directly, without tapping any of the bar's views.
        coreActions.onCoreActionClick!!(CoreActionType.LIKE, true)
        // The magazine picker opens, to like the cover and flip it into the chosen magazines.
        assertTrue(waitFor { "Add a caption" in screen.texts() })
        // Closes the magazine picker before the comment action.
        ShadowDialog.getLatestDialog().dismiss()
        coreActions.onCoreActionClick!!(CoreActionType.COMMENT, false)
        // The comment sheet opens over the cover.
        assertTrue(waitFor { (screen.activity as androidx.fragment.app.FragmentActivity).supportFragmentManager.findFragmentByTag("commentary") != null })
    }
}
