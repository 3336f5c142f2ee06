/*
 * Drives the home section's header: the notification dot, the flip-section menu entry, the up tap
 * with its undo snackbar, and the magazine chooser. Each test starts the app and acts on it, then
 * checks either the server's recorded calls or the activity and pager that result.
 */
package flipboard.gui.section

import androidx.appcompat.widget.Toolbar
import flipboard.activities.FlipComposeActivity
import flipboard.flip.FlipView
import flipboard.launch.AppTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The section header's notification dot, flip-section menu entry, up tap and magazine masthead. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class SectionHeaderJobsTest : AppTest() {
    @Before
    fun setUp() = start()

    @Test
    fun theDotShowsTheUnreadNotifications() {
        // waitFor's result is asserted, so a dot that never appears fails the test instead of
        // going unnoticed.
        assertTrue(waitFor { find<NotificationBadgeView>() != null })
        assertTrue(server.calls.any { it.endpoint == "social/unreadCount" })
    }

    @Test
    fun flipSectionComposesAFlipOfTheSectionsLink() {
        screen.menu("menu_flip")
        // The magazines come from the server: the only one is taken, else one is picked from the list.
        waitFor { screen.activity is FlipComposeActivity || "Reader's Picks" in screen.texts() }
        // With several magazines, the chooser lists them and "Reader's Picks" is picked by hand
        // before the composer opens.
        if (screen.activity !is FlipComposeActivity) screen.tap("Reader's Picks")
        assertEquals("https://flipboard.com/section/home", screen.activity.intent.getStringExtra(FlipComposeActivity.EXTRA_URL))
    }

    @Test
    fun upTapGoesToTheFirstPageAndTheSnackbarGoesBack() {
        val pager = find<FlipView>()!!
        // The first fetches are let to finish, so that nothing changes the pages meanwhile.
        val fetches = { synchronized(server) { server.calls.count { it.endpoint == "users/updateFeed" } } }
        do {
            val before = fetches()
            repeat(3) { screen.idle() }
        } while (before != fetches())
        // A page other than the first, so the up tap has a visible effect and the undo has a place
        // to return to.
        pager.setCurrentPage(2, false)
        screen.idle()
        // The first Toolbar in the view tree acts as the header; clicking it is the up tap.
        views().filterIsInstance<Toolbar>().first().performClick()
        screen.idle()
        assertEquals(0, pager.currentPageIndex)
        // The snackbar's action label is read from the app's resources, so the tap matches
        // whatever text the app shows.
        screen.tap(screen.activity.getString(flipboard.app.R.string.section_back_to_top_undo))
        assertEquals(2, pager.currentPageIndex)
    }
}
