/*
 * Drives the status card on the "Notes" section: its caption, author and counts, a comment posted
 * from the comment count, and flipping the second note from its own bar. The comment test runs as
 * two users in turn with startAs. Ben posts, and Ada then sees his comment and the raised count.
 * shows waits until all the given texts are on screen.
 */
package flipboard.gui.section.item

import flipboard.activities.FlipComposeActivity
import flipboard.launch.AppTest
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The Compose status card on the "Notes" section, opened from the home section's switcher. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class StatusItemCardTest : AppTest() {
    private val caption = "Low tide at six tonight. Bring boots and a bucket for the rock pools."

    /**
     * The texts are compared as a set, so their order on screen does not matter.
     */
    private fun shows(vararg texts: String) = waitFor { screen.texts().containsAll(texts.toList()) }

    private fun openNotes() {
        openFromHome("Notes")
        assertTrue(waitFor { "Ada Lane" in screen.texts() })
    }

    @Test
    fun cardShowsCaptionAuthorAndCounts() {
        openNotes()
        // The "3" is the comment count, the same number the comment test taps to open the sheet.
        assertTrue(screen.texts().toString(), shows(caption, "Ada Lane", "2", "3"))
    }

    @Test
    fun aCommentPostedFromTheCommentCountShowsOnTheCard() {
        startAs("1002")
        screen.tap("For You")
        screen.tap("Notes")
        assertTrue(shows(caption))
        screen.tap("3")
        // The comment sheet opens over the notes with the stored comments; Ben posts there.
        assertTrue(waitFor { "3 comments" in screen.texts() })
        screen.type("Waders on, see you there.")
        screen.tap("Post")
        // The comment must be stored on the server under note n1 with its plain text.
        assertTrue(waitFor { server.commentsOf("n1").any { it.get("plainText").asString == "Waders on, see you there." } })
        screen.back()
        // Ada, the note's author, sees Ben's comment on the card under Cy's.
        startAs("1001")
        screen.tap("For You")
        screen.tap("Notes")
        // The count rises from 3 to 4 with Ben's comment.
        assertTrue(screen.texts().toString(), shows("Cy Ward", "Count me in, I will bring the net.", "Ben Okafor", "Waders on, see you there.", "4"))
    }

    @Test
    fun theSecondNoteIsFlippedFromItsOwnBar() {
        openNotes()
        // Each note has a page of its own, so the second note's bar shows on the second page.
        pageWhere { "The new pier at dawn." in screen.texts() }
        screen.tap("Flip")
        assertTrue(waitFor { screen.activity is FlipComposeActivity })
        screen.tap("Post")
        // The flip must post the second note's link into mag_reader.
        assertTrue(sent { it.endpoint == "social/compose" && it.param("sectionid") == "mag_reader" && it.param("url") == "https://notes.example/n2" })
    }
}
