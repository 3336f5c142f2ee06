/*
 * Checks the switcher rows that come from the server: sidebar groups, a package's content guide
 * and a topic's subtopics. Each test starts the app, waits for the current section's masthead
 * title, taps it and waits for an expected row in the sheet. It then taps a row and reads the
 * section id of the SectionActivity now on screen to see where the tap led. The switcher can be
 * opened again on the section just reached, since it matches on that section's title.
 */
package flipboard.gui.section

import flipboard.activities.SectionActivity
import flipboard.launch.AppTest
import flipboard.space.TopicSpaceSubsectionsBar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The switcher's rows from the server: sidebar groups, a package's content guide, a topic's subtopics. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class FastSectionSwitcherRowsTest : AppTest() {
    @Before
    fun setUp() = start()

    /** Taps the masthead of the section on screen once its title came, and waits for [row] in the sheet. */
    private fun switcher(title: String, row: String) {
        // The title is matched exactly, so the click goes to the header of the section just opened
        // rather than the previous one.
        waitFor { find<SectionHeaderView>()?.titleView?.text == title }
        find<SectionHeaderView>()!!.titleView.performClick()
        // On failure, the message lists the texts on screen.
        assertTrue(screen.texts().toString(), waitFor { row in screen.texts() })
    }

    /**
     * Reads the section id from the intent that started the current SectionActivity; the cast
     * fails if another activity is on screen.
     */
    private fun shownSection() = (screen.activity as SectionActivity).intent.getStringExtra(SectionActivity.EXTRA_SECTION_ID)

    @Test
    fun sidebarRowsOpenTheirSection() {
        switcher("For You", "Sampler")
        assertTrue("More sections" in screen.texts())
        screen.tap("Sampler")
        assertEquals("sampler", shownSection())
    }

    @Test
    fun aPackageListsItsContentGuide() {
        switcher("For You", "Outdoors Pack")
        screen.tap("Outdoors Pack")
        switcher("Outdoors Pack", "In this package")
        assertTrue(screen.texts().toString(), screen.texts().containsAll(listOf("Space", "Technology")))
        screen.tap("Space")
        assertEquals("space", shownSection())
    }

    @Test
    fun aTopicsSubtopicsCallTheScreenBack() {
        switcher("For You", "Ocean")
        screen.tap("Ocean")
        // Waits for the topic's subsections bar so that its screen is up before its masthead is
        // tapped.
        waitFor { find<TopicSpaceSubsectionsBar>() != null }
        switcher("Ocean", "Coast Stories")
        screen.tap("Coast Stories")
        assertEquals("coast", shownSection())
    }

    /** A board without a board id (Coast Stories) shows no other board's description or sources: no board is asked for. */
    @Test
    fun aBoardWithoutAnIdAsksForNoBoard() {
        switcher("For You", "Coast Stories")
        screen.tap("Coast Stories")
        // Opens the switcher on the board itself; its own title is also the row waited for.
        switcher("Coast Stories", "Coast Stories")
        // Extra idle passes give any board request a chance to be sent before the checks.
        repeat(3) { screen.idle() }
        assertFalse(screen.texts().toString(), "Space, chemistry and the living world." in screen.texts() || "Sources in this board" in screen.texts())
        // No call to the boards endpoint at all, not just no shown description.
        assertTrue(server.calls.none { it.endpoint == "flipboard/boards" })
    }
}
