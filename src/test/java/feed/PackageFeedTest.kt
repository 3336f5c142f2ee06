/*
 * Opens the storyboard from a flipped note's attribution in Notes. It checks that the feed lists
 * its notes and authors, and that a note's long-press dialog can like it on the server.
 */
package feed

import flipboard.gui.section.item.StatusItemComposeView
import flipboard.launch.AppTest
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The package (storyboard) feed "Coast Notes", opened from a flipped note's attribution on the "Notes" section. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class PackageFeedTest : AppTest() {
    @Test
    fun listsTheNotesAndItsDialogMenuRunsAnAction() {
        openFromHome("Notes")
        // The flipped note has a page of its own, after the pages of the first two notes.
        pageWhere { "Coast Notes" in screen.texts() }
        // Tapping the attribution opens the storyboard feed, whose notes and authors are then
        // waited for.
        screen.tap("Coast Notes")
        assertTrue(screen.texts().toString(), waitFor { screen.texts().containsAll(listOf("The new pier at dawn.", "Ben Okafor", "Ada Lane")) })
        // A long press on a note opens the status dialog; its menu's first entry likes the note.
        find<StatusItemComposeView>()!!.performLongClick()
        assertTrue(waitFor { "This note" in screen.texts() })
        screen.tap("Like note")
        // OK confirms the action, and the test then checks that a social/like request was
        // recorded.
        screen.tap("OK")
        assertTrue(sent { it.endpoint == "social/like" })
    }
}
