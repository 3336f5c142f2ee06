package flipboard.gui.section.item

import androidx.fragment.app.FragmentActivity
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

    private fun shows(vararg texts: String) = waitFor { screen.texts().containsAll(texts.toList()) }

    private fun openNotes() {
        openFromHome("Notes")
        assertTrue(waitFor { "Ada Lane" in screen.texts() })
    }

    @Test
    fun cardShowsCaptionAuthorAndCounts() {
        openNotes()
        assertTrue(screen.texts().toString(), shows(caption, "Ada Lane", "2", "3"))
    }

    @Test
    fun tapOnTheCommentCountOpensTheComments() {
        openNotes()
        assertTrue(shows(caption))
        screen.tap("3")
        // The comment sheet (tag "commentary") opens over the notes.
        assertTrue(waitFor { (screen.activity as? FragmentActivity)?.supportFragmentManager?.findFragmentByTag("commentary") != null })
    }

    @Test
    fun theSecondNoteIsFlippedFromItsOwnBar() {
        openNotes()
        assertTrue(shows("The new pier at dawn."))
        // The page's second note has the page's width, so its bar's Flip shows.
        screen.tap("Flip", index = 1)
        assertTrue(waitFor { screen.activity is FlipComposeActivity })
        screen.tap("Post")
        assertTrue(sent { it.endpoint == "social/compose" && it.param("sectionid") == "mag_reader" && it.param("url") == "https://notes.example/n2" })
    }
}
