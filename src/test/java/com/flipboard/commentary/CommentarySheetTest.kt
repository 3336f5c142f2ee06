/*
 * Exercises the comment sheet of a home-feed item: the thread, replies with a section mention, the
 * hurtful-comment warning, delete, block and report after confirmation, and the likes and flips
 * tabs. openSheet flips until the item shows and opens the sheet, waiting for its seeded count.
 * closeSheet runs after every test. Assertions compare the texts on screen with the comments the
 * server holds for item a1 and with the requests it recorded.
 */
package com.flipboard.commentary

import flipboard.activities.SectionActivity
import flipboard.launch.AppTest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import java.net.URL

/** The comment sheet of the home feed's item "Weekend Reads" (seeded with three comments), opened from its Comment button. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h1200dp-xhdpi")
class CommentarySheetTest : AppTest() {
    private fun openSheet() {
        start()
        // Flips page by page until the item is on screen, so the Comment tap hits that page.
        while ("Weekend Reads" !in screen.texts()) screen.flip()
        screen.tap("Comment")
        // Three is the seeded thread's count, which is why later tests expect 4 after one post.
        assertTrue(screen.texts().toString(), await { "3 comments" in screen.texts() })
    }

    /** Waits as [waitFor] does, three times as long: the sheet's first requests are slow on a loaded machine. */
    private fun await(done: () -> Boolean) = (1..3).any { waitFor(done) }

    /** Closes the sheet and lets its last frames run, so that no frame is left pending for the next test. */
    @After
    fun closeSheet() {
        // Back closes the sheet, and each of the five idle passes runs frames the closing has
        // posted.
        screen.back()
        repeat(5) { screen.idle() }
    }

    /**
     * The plain text of each comment the server holds for item a1, in the server's order.
     */
    private fun comments() = server.commentsOf("a1").map { it.get("plainText").asString }

    @Test
    fun theThreadShowsTheItemAndItsComments() {
        openSheet()
        val texts = screen.texts()
        assertTrue(texts.toString(), texts.containsAll(listOf("Weekend Reads", "Ada Lane", "Saving these for a slow Sunday.", "Cy Ward", "Agreed, baked it twice.")))
        assertTrue(sent { it.endpoint == "social/comments" && it.param("oid") == "a1" })
    }

    @Test
    fun aReplyWithAMentionIsPostedShownAndItsLinkOpens() {
        openSheet()
        screen.tap("Reply")
        assertTrue(await { "Replying to Ada Lane" in screen.texts() })
        // Typing @ followed by a prefix brings up section suggestions; tapping one turns the
        // mention into a section link.
        screen.type("Try @Spa")
        assertTrue(await { "Space" in screen.texts() })
        screen.tap("Space")
        screen.tap("Post")
        assertTrue(await { "Try @Space" in comments() && "4 comments" in screen.texts() })
        val reply = server.commentsOf("a1").last()
        // The reply's parentId is the id of the comment it answers.
        assertEquals("cm_a1_1", reply.get("parentId").asString)
        // The mention is stored as the first section link, with the section's remote id.
        assertEquals("space", reply.getAsJsonArray("sectionLinks")[0].asJsonObject.get("remoteid").asString)
        screen.tap("@Space")
        // Tapping the mention in the posted comment starts a section screen for that id, read from
        // the last intent started.
        assertEquals("space", screen.started.last().getStringExtra(SectionActivity.EXTRA_SECTION_ID))
    }

    @Test
    fun aHurtfulCommentIsPostedOnlyAfterTheWarning() {
        openSheet()
        screen.type("What a stupid bread")
        screen.tap("Post")
        assertTrue(await { "This comment may be hurtful to others. Post it anyway?" in screen.texts() })
        // Nothing is posted until the warning is accepted.
        assertFalse("What a stupid bread" in comments())
        screen.tap("Post anyway")
        assertTrue(await { "What a stupid bread" in comments() && "4 comments" in screen.texts() })
        // Accepting the warning resends the reply with force=true.
        assertTrue(sent { it.endpoint == "social/reply" && it.param("force") == "true" })
    }

    @Test
    fun deleteBlockAndReportEachAfterConfirmingAndAFailureToasts() {
        openSheet()
        screen.tap("Options for Anonymous Reader")
        // Each action asks for confirmation, so its name is tapped twice: once in the menu and
        // once in the confirm dialog.
        screen.tap("Delete")
        screen.tap("Delete")
        // A deleted comment must be gone from both the server and the screen.
        assertTrue(await { "Agreed, baked it twice." !in comments() && "Agreed, baked it twice." !in screen.texts() })
        screen.tap("Options for Cy Ward")
        screen.tap("Block")
        screen.tap("Block")
        assertTrue(await { "Cy Ward" !in screen.texts() })
        assertTrue(sent { it.endpoint == "social/block" && it.param("serviceUserid") == "1003" })
        screen.tap("Options for Ada Lane")
        screen.tap("Report")
        screen.tap("Report")
        assertTrue(sent { it.endpoint == "social/flagItem" && it.param("commentid") == "cm_a1_1" && it.param("fuid") == "1001" })
        // Posting with an empty field shows a toast instead of sending a request.
        screen.tap("Post")
        assertTrue(await { ShadowToast.getTextOfLatestToast() == "A comment needs some text." })
    }

    @Test
    fun theLikesAndFlipsTabsListThePeople() {
        // A like by uid 1002 is registered with a direct request before the sheet opens, so the
        // Likes tab lists one person.
        URL(server.baseUrl() + "v1/social/like/1002?oid=a1").readText()
        openSheet()
        screen.tap("Likes")
        assertTrue(await { screen.texts().containsAll(listOf("1 person", "Ben Okafor")) })
        screen.tap("Flips")
        assertTrue(await { screen.texts().containsAll(listOf("Ada Lane", "Flipped into Weekend Reads")) })
    }
}
