/*
 * Checks the profile page as seen by its owner, by another user and by an anonymous reader. It
 * covers the header, counts, magazine and storyboard tabs, share, followers, history, settings and
 * magazine creation. openProfile reaches the owner's profile through a magazine's menu, and
 * openBensProfile reaches uid 1002's profile from his note in Notes. shows waits until a text
 * appears, so each check allows for data still arriving from the server.
 */
package flipboard.gui.board

import android.content.DialogInterface
import android.content.Intent
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import flipboard.activities.SectionActivity
import flipboard.history.ViewHistoryActivity
import flipboard.launch.AppTest
import flipboard.preference.FLPreferenceActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

/** The profile page, opened by the magazine menu's "view profile" on the running app with the stand-in server. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class ProfileBoardLayoutTest : AppTest() {
    /** Opens Ada's magazine and its owner's profile, as [uid] (Ada herself: 1001). */
    private fun openProfile(uid: String = "1001") {
        startAs(uid)
        screen.activity.startActivity(SectionActivity.createIntent(screen.activity, "mag_weekend", "test"))
        // The menu call is retried inside waitFor until the magazine's menu entry works.
        assertTrue(waitFor { "Weekend Reads" in screen.texts() && runCatching { screen.menu("menu_view_profile") }.isSuccess })
        // The profile layout itself is waited for before any text is checked.
        assertTrue(waitFor { find<ProfileBoardLayout>() != null })
    }

    private fun shows(text: String) = waitFor { text in screen.texts() }

    @Test
    fun ownProfileShowsAccountMetricsAndTabs() {
        openProfile()
        assertTrue(screen.texts().toString(), shows("Ada Lane") && shows("@ada") && shows("2 followers"))
        assertTrue(shows("Weekend Reads") && shows("Science Board"))
        screen.tap("Storyboards")
        assertTrue(shows("Coast Notes"))
        // The Storyboards tab replaces the magazines grid, so a magazine title is no longer shown.
        assertFalse("Weekend Reads" in screen.texts())
        screen.tap("Coast Notes")
        // Tapping a storyboard opens its section, identified by its id.
        assertEquals("notes_package", screen.activity.intent.getStringExtra(SectionActivity.EXTRA_SECTION_ID))
    }

    /** Opens, as [uid], Ben's profile (uid 1002) from his note in Notes, as a person reaches it. */
    private fun openBensProfile(uid: String) {
        startAs(uid)
        screen.tap("For You")
        screen.tap("Notes")
        // Pages through Notes until the author's name shows.
        pageWhere { "Ben Okafor" in screen.texts() }
        screen.tap("Ben Okafor")
        assertTrue(waitFor { find<ProfileBoardLayout>() != null })
    }

    @Test
    fun anotherUsersProfileShowsOnlyThatUsersCountsAndMagazines() {
        openBensProfile("1001")
        assertTrue(screen.texts().toString(), shows("Pier Life") && shows("1 Magazines") && shows("0 followers"))
        // None of the owner's own data may appear on the other user's profile.
        assertFalse(screen.texts().toString(), screen.texts().any { it in listOf("Weekend Reads", "Science Board", "@ada", "2 followers", "1 Storyboards") })
        screen.tap("Storyboards")
        assertFalse("Coast Notes" in screen.texts())
    }

    /** The server lists a user's own boards only: Ada's board is not Ben's. */
    @Test
    fun ownProfileListsOnlyTheUsersOwnBoards() {
        openBensProfile("1002")
        assertTrue(shows("Pier Life"))
        assertFalse(screen.texts().toString(), "Science Board" in screen.texts())
    }

    /** Another user's magazines show to a reader who isn't logged in; the login prompt is for one's own profile. */
    @Test
    fun anonymousUserSeesTheOwnersHeaderAndMagazines() {
        openProfile("0")
        assertTrue(screen.texts().toString(), shows("Ada Lane") && shows("Balcony Garden") && shows("2 Magazines"))
        // A reader who isn't logged in sees no login prompt on someone else's profile.
        assertFalse(screen.texts().toString(), "Log in or sign up" in screen.texts())
    }

    /** Ben (1002) on Ada's profile shares her profile and sees her followers. */
    @Test
    fun anotherUsersProfileSharesAndListsThatUsersFollowers() {
        openProfile("1002")
        screen.tap("Share")
        // Share starts a chooser whose EXTRA_INTENT wraps the share intent; that intent carries
        // the profile URL as text.
        val chooser = screen.started.last().getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("https://flipboard.com/section/flipboard/user/1001", chooser.getStringExtra(Intent.EXTRA_TEXT))
        assertTrue(shows("2 followers"))
        screen.tap("2 followers")
        assertTrue(screen.texts().toString(), shows("People following Ada Lane") && shows("Anonymous Reader"))
    }

    @Test
    fun buttonsOpenHistoryAndSettings() {
        openProfile()
        val profile = screen.activity
        screen.tap("History")
        assertTrue(screen.activity is ViewHistoryActivity && "Weekend Reads" in screen.texts())
        // The Settings button is looked up in the profile activity's own window, because the
        // history screen is now current, and it is clicked directly.
        views(profile.window.decorView).filterIsInstance<android.widget.Button>().first { it.text == "Settings" }.performClick()
        // Idling lets the started settings activity come up.
        screen.idle()
        assertTrue(screen.activity is FLPreferenceActivity)
    }

    @Test
    fun createdMagazineJoinsTheGrid() {
        openProfile()
        assertTrue(shows("Weekend Reads"))
        screen.tap("Create a magazine")
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // The name is typed into the dialog's first EditText.
        views(dialog.window!!.decorView).filterIsInstance<EditText>().first().setText("Garden Notes")
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        assertTrue(sent { it.endpoint == "curator/createMagazine" })
        // The new magazine appears in the grid without a restart.
        assertTrue(shows("Garden Notes"))
    }
}
