/*
 * Tests the switcher sheet's actions for a board, a magazine and a topic: listing and opening
 * sources, adding them from the picker or from search, removing one, and following through the
 * button or the overflow menu. openSwitcher builds SectionActivity straight from a remote id,
 * waits for the toolbar and title, taps the masthead, then waits until the sheet's list has rows.
 * Results are read from the calls the server recorded, the screen texts and the current user's
 * sections. Each test starts with the magazine-info toggle turned off.
 */
package flipboard.gui.section

import flipboard.activities.SectionActivity
import flipboard.launch.AppTest
import flipboard.service.FlipboardManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import toggles.FeatureToggles

/** The fast section switcher, opened from a section's masthead, on the stand-in server. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class FastSectionSwitcherTest : AppTest() {
    @Before
    fun setUp() = start { putBoolean(FeatureToggles.PREF_MAGAZINE_INFO, false) }

    /** Opens the section on its own screen and taps its masthead. */
    private fun openSwitcher(remoteId: String, title: String) {
        val intent = SectionActivity.createIntent(RuntimeEnvironment.getApplication(), remoteId, "test")
        screen.activity = Robolectric.buildActivity(SectionActivity::class.java, intent).setup().get()
        // The page and its header come once the server answered: wait for them a little.
        waitFor { views().any { it is androidx.appcompat.widget.Toolbar } && title in screen.texts() }
        find<SectionHeaderView>()!!.titleView.performClick()
        // The rows come from the server: wait for them a little.
        waitFor { views(sheet()).any { it is androidx.recyclerview.widget.RecyclerView && it.childCount > 0 } }
    }

    /**
     * The newest dialog's decor view; throws if no dialog has a window.
     */
    private fun sheet() = ShadowDialog.getLatestDialog().window!!.decorView

    @Test
    fun boardRowsListItsSourcesAndOpenOne() {
        openSwitcher("board_science", "Science Board")
        assertTrue(screen.texts().toString(), screen.texts().containsAll(listOf("Science Board", "Sources in this board", "Technology")))
        screen.tap("Technology")
        // Tapping a source row started a new SectionActivity for that source, whose id is read
        // back.
        assertEquals("technology", (screen.activity as SectionActivity).intent.getStringExtra(SectionActivity.EXTRA_SECTION_ID))
    }

    /** The picker offers the topics the user follows, as the start read them from the user's state on the server. */
    @Test
    fun addSourcesOffersTheFollowedTopics() {
        openSwitcher("board_science", "Science Board")
        screen.tap("Add sources")
        // The followed topics come from the user's state as the start read it from the server.
        assertTrue(screen.texts().toString(), screen.texts().containsAll(listOf("Technology", "Sampler", "Notes")))
    }

    @Test
    fun addingASourceFromSearchUpdatesTheBoard() {
        openSwitcher("board_science", "Science Board")
        screen.tap("Add sources")
        screen.tap("Search for more topics")
        screen.type("Spa")
        waitFor { "Space" in screen.texts() }
        screen.tap("Space")
        // A second wait lets the board's rows redraw with the new source before the texts are
        // read.
        waitFor { "Space" in screen.texts() }
        // The added source goes to the server as the addSection parameter of a board update.
        assertTrue(server.calls.any { it.endpoint == "flipboard/updateBoard" && it.param("addSection") == "space" })
        assertTrue(screen.texts().toString(), screen.texts().containsAll(listOf("Technology", "Space")))
    }

    @Test
    fun removingASourceUpdatesTheBoard() {
        openSwitcher("board_science", "Science Board")
        waitFor { "Technology" in screen.texts() }
        // Clicks the first shown row action in the sheet, here the one on the Technology row;
        // isShown skips actions that are laid out but hidden.
        views(sheet()).first { it.id == flipboard.app.R.id.list_item_action && it.isShown }.performClick()
        // Reads the calls while holding the server's lock, the same lock the code takes elsewhere
        // around server reads.
        val removed = { synchronized(server) { server.calls.any { it.endpoint == "flipboard/updateBoard" && it.param("removeSection") == "technology" } } }
        // Waits for both the request and the row's removal, since either may come first.
        waitFor { removed() && "Technology" !in screen.texts() }
        assertTrue(removed())
        assertFalse(screen.texts().toString(), "Technology" in screen.texts())
    }

    @Test
    fun magazineRowsListItsContributors() {
        openSwitcher("mag_weekend", "Weekend Reads")
        waitFor { "Ada Lane" in screen.texts() }
        assertTrue(screen.texts().toString(), "Ada Lane" in screen.texts())
    }

    @Test
    fun followButtonFollowsTheTopic() {
        openSwitcher("space", "Space")
        screen.tap("Follow")
        // Following adds the topic to the current user's sections.
        assertTrue(FlipboardManager.instance.user.getSectionById("space") != null)
    }

    @Test
    fun overflowMenuOffersTheSectionsActions() {
        openSwitcher("space", "Space")
        screen.tap(screen.activity.getString(flipboard.app.R.string.more_options))
        screen.tap(screen.activity.getString(flipboard.app.R.string.options_follow))
        assertTrue(FlipboardManager.instance.user.getSectionById("space") != null)
        // Choosing an action from the overflow also closes the sheet.
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
    }
}
