/*
 * Drives SectionFetcher against the test server without opening a screen. A section is refreshed
 * and then loaded page by page, and the test checks its items, its event stream and the pageKey
 * each request sent. awaitFetch runs the main looper until one more FetchFinished or FetchFailed
 * event has arrived than before.
 */
package flipboard.service

import android.os.Looper
import flipboard.launch.AppTest
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SectionFetcherTest : AppTest() {
    /** Runs the main thread until the section's fetch has ended. */
    private fun awaitFetch(section: Section, events: List<Section.Event>, finishedBefore: Int) {
        // Ten seconds of wall time. A fetch that never ends fails the test, naming the section's
        // remote id.
        val deadline = System.currentTimeMillis() + 10_000
        // finishedBefore counts the fetches already ended, so the loop waits for one more. It is 0
        // after the refresh and n after the n-th load more.
        while (events.count { it is Section.Event.FetchFinished || it is Section.Event.FetchFailed } <= finishedBefore) {
            assertTrue("fetch of ${section.remoteId} did not end", System.currentTimeMillis() < deadline)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            // The sleep gives the server threads time between looper runs.
            Thread.sleep(20)
        }
    }

    @Test
    fun aSectionIsFetchedAPageAtATimeUntilTheEndOfItsFeed() {
        val section = Section("home", null, "cover")
        val events = mutableListOf<Section.Event>()
        // Collects every event from the first refresh on, so events only grows and counts over it
        // include all earlier fetches.
        val subscription = section.eventBus.events().subscribe { events.add(it) }

        SectionFetcher.refresh(section, true, false)
        awaitFetch(section, events, 0)
        assertEquals("For You", section.title)
        assertEquals(SectionFetcher.PAGE_SIZE, section.items.size)
        assertEquals("i1", section.items.first().id)
        assertTrue(section.hasMore())
        assertTrue(events.first() is Section.Event.FetchStarted)
        assertFalse((events.first() as Section.Event.FetchStarted).isLoadMore)
        assertEquals(SectionFetcher.PAGE_SIZE, events.count { it is Section.Event.ItemAdded })
        assertEquals("6", events.filterIsInstance<Section.Event.PageInfo>().single().info.nextPageKey)

        for (fetched in 1..4) {
            fetchMore(section, false)
            // Pass n waits for the n-th ended fetch after the refresh, which lets the four loads
            // more run one after another.
            awaitFetch(section, events, fetched)
        }
        // 25 ids in all: i1 to i4, then a1, then i5 to i24.
        assertEquals((1..4).map { "i$it" } + "a1" + (5..24).map { "i$it" }, section.items.map { it.id })
        assertTrue(section.isEndOfFeed)
        assertFalse(section.hasMore())
        assertTrue((events.last() as Section.Event.FetchFinished).isLoadMore)

        val feedCalls = server.calls.filter { it.endpoint == "users/updateFeed" }
        // One request per fetch, five in all. The refresh sends no pageKey, and each later request
        // sends the key from the reply before it.
        assertEquals(listOf(null, "6", "12", "18", "24"), feedCalls.map { it.param("pageKey") })
        assertEquals("home", feedCalls.last().param("sections"))

        // At the end of the feed there is nothing more to fetch.
        fetchMore(section, false)
        assertEquals(5, server.calls.count { it.endpoint == "users/updateFeed" })
        subscription.dispose()
    }

    @Test
    fun anUnknownSectionReportsAFailedFetch() {
        val section = Section("no-such-section", null, "topic")
        val events = mutableListOf<Section.Event>()
        section.eventBus.events().subscribe { events.add(it) }

        refreshSection(section, false, false)
        awaitFetch(section, events, 0)
        assertTrue(events.last() is Section.Event.FetchFailed)
        assertTrue(section.needsTapToReload())
        assertTrue(section.items.isEmpty())
        // A failed fetch sets no title, and needsTapToReload is true.
        assertNull(section.title)
    }
}
