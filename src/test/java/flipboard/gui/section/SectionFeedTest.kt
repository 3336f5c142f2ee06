/*
 * Checks the home section's paging against the users/updateFeed calls that the server recorded. It
 * covers fetching more pages as the user flips toward the end, the pull-down refresh on the first
 * page, and keeping the page index when the activity is recreated. feedPageKeys gives the pageKey
 * of each fetch in call order, so a test can compare the lists taken before and after an action.
 */
package flipboard.gui.section

import android.os.SystemClock
import android.view.MotionEvent
import flipboard.flip.FlipView
import flipboard.launch.AppTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class SectionFeedTest : AppTest() {
    @Before
    fun setUp() = start()

    private fun flipView() = find<FlipView>()

    /**
     * A null key marks a fetch from the section's start, as for the first load or a refresh.
     */
    private fun feedPageKeys() = server.calls.filter { it.endpoint == "users/updateFeed" }.map { it.param("pageKey") }

    @Test
    fun flippingNearTheEndFetchesTheNextPageFromTheServer() {
        val fetchedAtStart = feedPageKeys()
        val pager = flipView()!!
        repeat(3) {
            pager.setCurrentPage(pager.currentPageIndex + 1, false)
            screen.idle()
        }
        val fetched = feedPageKeys()
        assertTrue("$fetchedAtStart then $fetched", fetched.size > fetchedAtStart.size)
        // Expects the keys to step by six: with three fetches the list must be [null, "6", "12"].
        assertEquals((0 until fetched.size).map { if (it == 0) null else "${it * 6}" }, fetched)
    }

    @Test
    fun pullingTheFirstPageDownRefreshesTheSection() {
        val pager = flipView()!!
        val start = SystemClock.uptimeMillis()
        // Every event shares the same down time, start, so the events form one gesture.
        fun touch(action: Int, y: Float) = pager.dispatchTouchEvent(MotionEvent.obtain(start, SystemClock.uptimeMillis(), action, 100f, y, 0))
        touch(MotionEvent.ACTION_DOWN, 10f)
        // Drags down in 50-pixel steps from y=60 to twice the pager's height. For a pager 100
        // pixels tall, the moves would be at 60, 110 and 160, and the up at 200.
        for (y in 60..pager.height * 2 step 50) touch(MotionEvent.ACTION_MOVE, y.toFloat())
        touch(MotionEvent.ACTION_UP, pager.height * 2f)
        screen.idle()
        // The refresh is requested in the background: give it a moment to reach the server.
        for (i in 0 until 40) if (feedPageKeys().count { it == null } < 2) { Thread.sleep(50); screen.idle() }
        // Two fetches from the start: the first load and the refresh.
        assertEquals(2, feedPageKeys().count { it == null })
    }

    @Test
    fun recreationRestoresThePageIndex() {
        // The fetches that the first pages start are let to finish, so that nothing changes the pages meanwhile.
        do {
            val fetched = feedPageKeys()
            // Repeats until a round of three idles adds no new feed fetch.
            repeat(3) { screen.idle() }
        } while (fetched != feedPageKeys())
        flipView()!!.setCurrentPage(2, false)
        screen.idle()
        val texts = screen.texts()
        // Recreation builds a new activity instance, so screen.activity has to be pointed at it
        // before any view is looked up.
        screen.controller!!.recreate()
        screen.activity = screen.controller!!.get()
        screen.idle()
        assertEquals(2, flipView()!!.currentPageIndex)
        // Equal texts show that the same content came back, not only the same index.
        assertEquals(texts, screen.texts())
    }
}
