/*
 * Drives the item action bar on the home feed's page that shows the "Weekend Reads" section item,
 * and the mute feedback on the "Ocean" section, through the app running under Robolectric. The
 * like, flip and share tests first flip to the bar's page with openBarPage and tap a bar action.
 * They then check both what the server recorded and what the screen shows. In the like test the
 * two taps must run in that order, because the second tap undoes the first.
 */
package flipboard.gui.section

import android.content.Intent
import flipboard.activities.FlipComposeActivity
import flipboard.flip.FlipView
import flipboard.launch.AppTest
import flipboard.model.FeedItem
import flipboard.service.FlipboardManager
import java.net.URL
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The actions of the item action bar under the home feed's section item "Weekend Reads", and the item-event feedback. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class ItemActionsTest : AppTest() {
    @Before
    fun setUp() = start()

    /** Flips to the page of the section item "Weekend Reads", which has an item action bar. */
    private fun openBarPage() {
        // Flips one page at a time without animation and idles after each flip, so the new page's
        // texts are laid out before the next check. The loop ends only once the title is on
        // screen.
        val pager = find<FlipView>()!!
        while ("Weekend Reads" !in screen.texts()) {
            pager.setCurrentPage(pager.currentPageIndex + 1, false)
            screen.idle()
        }
    }

    @Test
    fun likeThenUnlikeChangesTheCountOnTheServerAndOnTheBar() {
        openBarPage()
        // No "1" is shown before the like, so the later check for "1" can only pass because of the
        // tap.
        assertFalse(screen.texts().contains("1"))
        screen.tap("Like")
        // The like reaches the server after the tap returns, so the test waits on the server's
        // liker set before asserting on it.
        waitFor { server.likersOf("a1").isNotEmpty() }
        assertEquals(setOf("0"), server.likersOf("a1"))
        assertTrue(screen.texts().toString(), screen.texts().contains("1"))
        // The same button toggles, so a second tap takes the like back and the count disappears.
        screen.tap("Like")
        waitFor { server.likersOf("a1").isEmpty() }
        assertEquals(emptySet<String>(), server.likersOf("a1"))
        assertFalse(screen.texts().contains("1"))
    }

    @Test
    fun flipPostsTheItemIntoTheUsersMagazine() {
        openBarPage()
        screen.tap("Flip")
        waitFor { screen.activity is FlipComposeActivity }
        assertTrue(screen.activity is FlipComposeActivity)
        screen.type("Worth a read")
        screen.tap("Post")
        waitFor { server.calls.any { it.endpoint == "social/compose" } }
        // Reads the user's magazine feed straight from the server over HTTP. The posted link and
        // caption are therefore checked where they were stored, not in the app's own state.
        val magazine = URL(server.baseUrl() + "v1/users/updateFeed/0?sections=mag_reader").readText()
        assertTrue(magazine, magazine.contains("https://flipboard.example/@ada/weekend-reads") && magazine.contains("Worth a read"))
    }

    @Test
    fun shareStartsAShareIntentWithTheItemsLink() {
        openBarPage()
        screen.tap("Share")
        // Share goes through the system chooser, so the item's own share intent is the one wrapped
        // in the chooser's EXTRA_INTENT.
        val chooser = screen.started.last()
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val share = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("https://flipboard.example/@ada/weekend-reads", share.getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test
    fun aMuteShowsTheDialogAndUndoUnmutes() {
        val user = FlipboardManager.instance.user
        // A bare post from coastnews.example, built only to ask the user's mute state for that
        // domain before and after the taps.
        val item = FeedItem("post").apply { sourceDomain = "coastnews.example" }
        screen.tap("For You")
        screen.tap("Ocean")
        assertTrue(waitFor { "Seaweed farms grow along the coast" in screen.texts() })
        screen.tap("More options")
        screen.tap("Mute coastnews.example")
        assertTrue(user.isMuted(item, false))
        assertTrue(screen.texts().toString(), screen.texts().contains("You won't see stories from coastnews.example any more."))
        // Undo must lift the mute that the menu entry just set.
        screen.tap("Undo")
        assertFalse(user.isMuted(item, false))
        // Only the screen in front gave the dialog: the home screen below it gave none.
        assertFalse(screen.texts().toString(), screen.texts().contains("Source muted"))
    }
}
