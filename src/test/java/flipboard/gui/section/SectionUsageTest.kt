/*
 * Checks the usage events that a section session sends, as the server stored them. A visible
 * period must give one enter and one exit, and the exit carries the page count, the tap count and
 * the time spent. The end-of-feed event must be sent only once per section. stored filters the
 * server's events by action and section id while holding the server's monitor. Each test sleeps
 * briefly before its final count, so a late duplicate would be caught.
 */
package flipboard.gui.section

import com.google.gson.JsonObject
import flipboard.flip.FlipView
import flipboard.launch.AppTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** A section session's usage events, as the usage service stand-in stored them. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class SectionUsageTest : AppTest() {
    private fun stored(action: String, sectionId: String) = synchronized(server) {
        // event_action must be present on every event; section_id is read with ?., so events
        // without it never match.
        server.usageEvents.filter { it["event_action"].asString == action && it["section_id"]?.asString == sectionId }
    }

    private fun JsonObject.int(key: String) = this[key].asInt

    @Test
    fun aVisiblePeriodGivesOneEnterAndOneExitWithItsCounts() {
        start()
        assertTrue(waitFor { views().any { it.tag is flipboard.model.FeedItem } })
        // Two flips, then back to the first page, before an item is tapped.
        screen.flip()
        screen.flip()
        find<FlipView>()!!.setCurrentPage(0, false)
        screen.idle()
        val section = screen.controller!!
        // A tap on an item that has a click listener, which the exit's tap_count must show as 1.
        views().first { it.tag is flipboard.model.FeedItem && it.hasOnClickListeners() }.performClick()
        // Pausing the section ends the visible period, which gives the exit event.
        section.pause()
        assertTrue(waitFor { stored("exit", "home").isNotEmpty() })
        Thread.sleep(300)
        assertEquals(1, stored("enter", "home").size)
        val exit = stored("exit", "home").single()
        // After two flips from the first page, the exit carries page_num 3.
        assertEquals(3, exit.int("page_num"))
        assertEquals(1, exit.int("tap_count"))
        assertTrue(exit.has("time_spent"))
    }

    @Test
    fun theLastPageSendsEndOfFeedOnce() {
        openFromHome("Coast Stories")
        assertTrue(waitFor {
            // Each waitFor attempt asks for page Int.MAX_VALUE again and idles, until the server
            // holds the event.
            find<FlipView>()?.setCurrentPage(Int.MAX_VALUE, false)
            screen.idle()
            stored("end_of_feed", "coast").isNotEmpty()
        })
        // Leaving the last page and coming back must not send a second end-of-feed event.
        screen.flip()
        find<FlipView>()!!.setCurrentPage(0, false)
        screen.idle()
        find<FlipView>()!!.setCurrentPage(Int.MAX_VALUE, false)
        screen.idle()
        Thread.sleep(300)
        assertEquals(1, stored("end_of_feed", "coast").size)
    }
}
