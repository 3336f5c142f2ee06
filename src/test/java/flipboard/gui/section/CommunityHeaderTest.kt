/*
 * Drives a community section's header in SectionActivity, with the app started as user "0". The
 * @Before opens "community_tide" and waits for the group's name and a toolbar whose menu has
 * items. The first test calls it again after joining, so the new screen reads the membership back
 * from the server, and compose then asks for a log-in instead of a join.
 */
package flipboard.gui.section

import flipboard.activities.SectionActivity
import flipboard.gui.SectionSwitcherDialog
import flipboard.launch.AppTest
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

/** The header of a community group: compose asks to join, then (membership read back at a new start) to log in; the masthead opens the board switcher. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class CommunityHeaderTest : AppTest() {
    @Before
    fun openCommunity() {
        startAs("0")
        val intent = SectionActivity.createIntent(RuntimeEnvironment.getApplication(), "community_tide", "test")
        screen.activity = Robolectric.buildActivity(SectionActivity::class.java, intent).setup().get()
        // The compose menu item is tapped next, so the wait also requires a toolbar with a filled
        // menu, not only the title.
        assertTrue(waitFor { "Tide Watchers" in screen.texts() && views().any { it is androidx.appcompat.widget.Toolbar && it.menu.size() > 0 } })
    }

    @Test
    fun composeAsksAMemberFirstThenAfterANewStartALoggedInUser() {
        screen.menu("menu_compose")
        assertTrue(screen.texts().toString(), "Join Tide Watchers" in screen.texts())
        screen.tap("Join")
        // The join must reach the server with the community as target, since the second open reads
        // the membership from there.
        assertTrue(sent { it.endpoint == "community/join" && it.param("target") == "community_tide" })
        // Closes the join dialog so it is not left over when the screen is opened again.
        ShadowDialog.getLatestDialog().dismiss()
        // After a new start, the group's feed tells that the user joined.
        openCommunity()
        screen.menu("menu_compose")
        assertTrue(screen.texts().toString(), "Log in to continue" in screen.texts())
    }

    @Test
    fun mastheadOpensTheBoardSwitcher() {
        // A click on the header's title view, as a tap on the masthead would make.
        find<SectionHeaderView>()!!.titleView.performClick()
        screen.idle()
        // The newest dialog must be the switcher, not only any dialog.
        assertTrue(ShadowDialog.getLatestDialog() is SectionSwitcherDialog)
    }
}
