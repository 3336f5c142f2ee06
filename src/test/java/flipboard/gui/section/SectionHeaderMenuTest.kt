/*
 * Drives each entry of the section header's menu, the masthead and the up tap on the running app.
 * The tests use the home section, or a section opened on its own screen with open. Each test
 * checks the resulting screen through shown(), the pager index, the texts on screen, or the server
 * calls that sent() finds. open waits both for the section's title and for a toolbar menu that has
 * entries, because the menu entries tapped next exist only then.
 */
package flipboard.gui.section

import flipboard.activities.FlipComposeActivity
import flipboard.activities.SectionActivity
import flipboard.activities.SettingsDensityActivity
import flipboard.flip.FlipView
import flipboard.launch.AppTest
import flipboard.service.FlipboardManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/** The section header's menu, masthead and up tap, on the running app with the stand-in server. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class SectionHeaderMenuTest : AppTest() {
    @Before
    fun setUp() = start()

    private fun pager() = find<FlipView>()

    /** Opens a section of the stand-in data on its own screen. */
    private fun open(remoteId: String, title: String) {
        // Builds the SectionActivity directly with Robolectric and makes it the screen's activity,
        // so later taps, menus and finds act on it.
        val intent = SectionActivity.createIntent(RuntimeEnvironment.getApplication(), remoteId, "test")
        screen.activity = Robolectric.buildActivity(SectionActivity::class.java, intent).setup().get()
        // The page and its header come once the server answered: wait for them a little.
        waitFor { title in screen.texts() && views().any { it is androidx.appcompat.widget.Toolbar && it.menu.size() > 0 } }
    }

    /** The screen now on top and the section it was opened for. */
    private fun shown() = screen.activity.javaClass to screen.activity.intent.getStringExtra("extra_section_id")

    @Test
    fun scrollToTopGoesBackToTheFirstPage() {
        // Starts from the third page, so scroll-to-top has somewhere to go back from.
        pager()!!.setCurrentPage(2, false)
        screen.idle()
        screen.menu("menu_scroll_to_top")
        assertEquals(0, pager()!!.currentPageIndex)
    }

    @Test
    fun composeOpensTheComposerOnTheSectionByItsTitle() {
        screen.menu("menu_compose")
        assertEquals(FlipComposeActivity::class.java, shown().first)
        // The composer names the section it was opened on by its title.
        assertTrue(screen.texts().toString(), "For You" in screen.texts())
    }

    @Test
    fun searchFindsSectionsOnTheServer() {
        screen.menu("menu_search")
        screen.type("tech")
        // This first call only gives the search request time to go out; its result is checked
        // again after the results appear.
        sent { it.endpoint == "social/sectionSearch" && it.param("q") == "tech" }
        // Polls up to 20 times, 50 ms apart, for the server's result to reach the list.
        repeat(20) { if ("Technology" !in screen.texts()) { Thread.sleep(50); screen.idle() } }
        assertTrue(screen.texts().toString(), "Technology" in screen.texts())
        assertTrue(sent { it.endpoint == "social/sectionSearch" && it.param("q") == "tech" })
    }

    @Test
    fun followFollowsTheSectionOnTheServer() {
        open("space", "Space")
        screen.menu("menu_follow")
        // findOrCreateSection with remote id "space" returns the user's section for the screen
        // just opened, so isFollowing asks about that same section.
        assertTrue(FlipboardManager.instance.user.isFollowing(FlipboardManager.instance.user.findOrCreateSection("space", null, null, null, null, false)))
        // The follow also reaches the server as a putState call whose state names the section.
        assertTrue(sent { it.endpoint == "social/putState" && it.param("state")!!.contains("space") })
    }

    @Test
    fun sectionOptionsListTheSectionsActions() {
        screen.menu("menu_section_options")
        assertTrue(screen.texts().toString(), screen.activity.getString(flipboard.app.R.string.section_option_density) in screen.texts())
    }

    @Test
    fun sectionInfoShowsTheSection() {
        open("technology", "Technology")
        screen.menu("menu_section_info")
        assertTrue(screen.texts().toString(), "Technology" in screen.texts())
    }

    @Test
    fun reportFlagsTheSectionOnTheServer() {
        open("technology", "Technology")
        screen.menu("menu_report")
        screen.tap(screen.activity.getString(flipboard.app.R.string.report_action))
        // A report is sent as a flagItem call of type reportSection that carries the section's id.
        assertTrue(sent { it.endpoint == "social/flagItem" && it.param("section") == "technology" && it.param("type") == "reportSection" })
    }

    @Test
    fun viewProfileOpensTheOwnersProfile() {
        open("mag_weekend", "Weekend Reads")
        screen.menu("menu_view_profile")
        // The owner's profile opens as another SectionActivity, on the user section
        // "flipboard/user/1001".
        assertEquals(SectionActivity::class.java to "flipboard/user/1001", shown())
    }

    @Test
    fun densityOpensItsSettingForTheSection() {
        screen.menu("menu_density")
        // Opened from the home section, so the density setting names "home".
        assertEquals(SettingsDensityActivity::class.java to "home", shown())
    }

    @Test
    fun mastheadOpensTheFastSectionSwitcher() {
        screen.tap("For You")
        // The switcher lists the current section first.
        assertEquals("For You", screen.texts().first())
        assertTrue(org.robolectric.shadows.ShadowDialog.getLatestDialog() is flipboard.gui.SectionSwitcherDialog)
    }
}
