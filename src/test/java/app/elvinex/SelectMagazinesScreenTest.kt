/*
 * Checks that a long press on Flip opens the magazine picker, and that picking magazines sends one
 * social/compose request per magazine. The first test creates a second magazine on the server with
 * a direct HTTP POST before the app starts, then pages the home feed forward until the item shows.
 * The second test does the same for a note reached as uid 1001 through the For You switcher. Both
 * end by asserting on the requests the server recorded.
 */
package app.elvinex

import flipboard.flip.FlipView
import flipboard.launch.AppTest
import java.net.HttpURLConnection
import java.net.URL
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The magazine picker, opened by a long press on Flip in the action bar of the home feed's item "Weekend Reads". */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class SelectMagazinesScreenTest : AppTest() {
    @Test
    fun longPressFlipPicksTwoMagazinesAndFlipsIntoBoth() {
        // The reader's second magazine, beside the seed's "Reader's Picks".
        (URL(server.baseUrl() + "v1/curator/createMagazine/0?title=Notebook").openConnection() as HttpURLConnection)
            .apply { requestMethod = "POST" }.responseCode
        start()
        val pager = find<FlipView>()!!
        // Turns one page at a time without animation and idles after each turn, so that the new
        // page's texts can be read; it stops at the first page showing the item.
        while ("Weekend Reads" !in screen.texts()) {
            pager.setCurrentPage(pager.currentPageIndex + 1, false)
            screen.idle()
        }
        screen.tap("Flip", long = true)
        // The picker is ready only when the caption field and both magazine names show.
        assertTrue(screen.texts().toString(), waitFor { screen.texts().containsAll(listOf("Add a caption", "Reader's Picks", "Notebook")) })
        screen.tap("Reader's Picks")
        screen.tap("Notebook")
        screen.tap("Flip")
        val url = "https://flipboard.example/@ada/weekend-reads"
        assertTrue(sent { it.endpoint == "social/compose" && it.param("sectionid") == "mag_reader" && it.param("url") == url })
        // The test does not know the new magazine's id, so the second request is matched as any
        // mag_ id other than the seeded one.
        assertTrue(sent { it.endpoint == "social/compose" && it.param("sectionid").startsWith("mag_") && it.param("sectionid") != "mag_reader" })
    }

    @Test
    fun longPressFlipOnANoteFlipsTheNote() {
        startAs("1001")
        screen.tap("For You")
        screen.tap("Notes")
        assertTrue(waitFor { "Ada Lane" in screen.texts() })
        screen.tap("Flip", long = true)
        assertTrue(waitFor { "Weekend Reads" in screen.texts() })
        screen.tap("Weekend Reads")
        screen.tap("Flip")
        assertTrue(sent { it.endpoint == "social/compose" && it.param("sectionid") == "mag_weekend" && it.param("url") == "https://notes.example/n1" })
    }
}
