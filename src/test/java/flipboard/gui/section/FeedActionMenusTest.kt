/*
 * Exercises the item overflow menu on the first home item and the actions behind it. These include
 * the reason header's link, the report and off-topic flows, show less, copy link, view on web and
 * mute, plus editing a caption and pinning or removing an item in a magazine. open starts the app
 * as a uid, subscribes to the user's event bus to collect hidden item ids, waits for the item's
 * headline and taps its more button. Outcomes are read from the server's recorded calls, flags and
 * negative preferences, from toasts, the clipboard and started intents. setUp opens as "0", and a
 * test may open again as another uid.
 */
package flipboard.gui.section

import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.text.Spanned
import android.text.style.ClickableSpan
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import flipboard.activities.FlipComposeActivity
import flipboard.activities.SectionActivity
import flipboard.gui.FLStaticTextView
import flipboard.launch.AppTest
import flipboard.service.CurrentUser
import flipboard.service.FlipboardManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.net.URL

/** The item overflow menu, opened from the first item's more button ("i1" of the stand-in's home feed). */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class FeedActionMenusTest : AppTest() {
    /**
     * Ids of items the user's event bus reported as hidden; nullable to match the item's id.
     */
    private val hidden = ArrayList<String?>()

    @Before
    fun setUp() = open("0")

    /** Starts the app as [uid] and opens the first item's menu. */
    private fun open(uid: String) {
        startAs(uid)
        // Subscribes before any menu action, so hide events from the taps that follow are
        // collected.
        FlipboardManager.instance.user.eventBus.events().subscribe { if (it is CurrentUser.ItemHiddenMessage) hidden.add(it.item.id) }
        // The item's own button, not the toolbar's overflow of the same name: the feed has come first.
        assertTrue(waitFor { "Tide pools reveal a hidden nursery" in screen.texts() })
        screen.tap("More options")
    }

    /**
     * All recorded server calls to one endpoint, in the order received.
     */
    private fun calls(endpoint: String) = server.calls.filter { it.endpoint == endpoint }

    @Test
    fun theReasonHeaderOpensItsSection() {
        // The menu's texts in order, with the reason header first.
        assertEquals(listOf("Because you follow Technology on Science Board", "Show less like this", "Mute coastnews.example", "Share",
                "View on web", "Copy link", "Report"), screen.texts())
        // Depth-first search that returns the first TextView, which in this dialog is the reason
        // header.
        fun find(view: View): TextView? = view as? TextView ?: (view as? ViewGroup)?.let { group ->
            (0 until group.childCount).firstNotNullOfOrNull { find(group.getChildAt(it)) } }
        val header = find(ShadowDialog.getLatestDialog().window!!.decorView)!!
        val text = header.text as Spanned
        // Calls the link span's onClick directly, as a tap on the linked section name would.
        text.getSpans(0, text.length, ClickableSpan::class.java).first().onClick(header)
        screen.idle()
        assertEquals("technology", screen.activity.intent.getStringExtra(SectionActivity.EXTRA_SECTION_ID))
        // The nav-from extra tells the new screen that it was opened from the overflow.
        assertEquals("layout_overflow", screen.activity.intent.getStringExtra(SectionActivity.EXTRA_NAV_FROM))
    }

    @Test
    fun reportingFlagsTheItemOrOpensTheInfringementForm() {
        screen.tap("Report")
        screen.tap("Spam")
        // Spam needs a confirming Report tap before the flag is sent and the toast shows.
        screen.tap("Report")
        assertEquals("Thanks for the report.", ShadowToast.getTextOfLatestToast())
        // Each reason needs the menu opened again; Paywall and Intrusive ads are sent at once,
        // while the other two need a confirming Report tap.
        for (reason in listOf("Paywall", "Not safe for work", "Objectionable", "Intrusive ads")) {
            screen.tap("More options")
            screen.tap("Report")
            screen.tap(reason)
            if (reason != "Paywall" && reason != "Intrusive ads") screen.tap("Report")
        }
        screen.tap("More options")
        screen.tap("Report")
        screen.tap("Infringement")
        screen.tap("Copyright")
        assertEquals("https://about.flipboard.com/copyright-infringement-notification/", screen.started.last().dataString)
        // Five flags: spam plus the four reasons in the loop; the infringement path adds none.
        waitFor { server.flags.size == 5 }
        assertEquals(listOf("spam", "paywall", "nsfw", "objectionable", "intrusiveads"), server.flags.map { it.param("type") })
        // Every flag names item i1 in the home section.
        assertTrue(server.flags.all { it.param("oid") == "i1" && it.param("section") == "home" })
        // Reporting also hides the item.
        assertTrue(hidden.contains("i1"))
    }

    @Test
    fun offTopicFlagsEachChosenTopic() {
        screen.tap("Report")
        screen.tap("Off topic")
        screen.tap("Not about Space")
        screen.tap("OK")
        waitFor { server.flags.isNotEmpty() }
        // One flag per chosen topic, typed offtopic and carrying the topic as its section.
        assertEquals(listOf("offtopic" to "space"), server.flags.map { it.param("type") to it.param("section") })
        assertTrue(hidden.contains("i1"))
        assertTrue(screen.texts().toString(), "You hid this story" in screen.texts())
    }

    @Test
    fun showLessUpdatesTheBoardAndSendsNegativePreferences() {
        // The item's board is Ada's own (uid 1001): the server lists the user's own boards only.
        open("1001")
        screen.tap("Show less like this")
        // (Profile pages left by other tests ask for the user's boards too when the account syncs.)
        assertTrue(calls("flipboard/boards").isNotEmpty())
        // Removing from the board goes with the mute chosen next into a single board update.
        screen.tap("Remove from board")
        // Mute before choosing the row: choosing a row also marks its mute button selected.
        screen.tap("Mute")
        screen.tap("Less about this")
        screen.tap("OK")
        // Two preferences are expected: the muted topic and the item's link.
        waitFor { server.negativePreferences.size == 2 }
        assertEquals("Thanks for the feedback. You'll see fewer stories like this.", ShadowToast.getTextOfLatestToast())
        val update = calls("flipboard/updateBoard").single()
        // The one board update removes technology from board b200 and adds space as an exclusion.
        assertEquals(listOf("b200", "technology", "space"), listOf(update.param("boardId"), update.param("removeSection"), update.param("addExclusion")))
        assertEquals(setOf("topic" to "space", "url" to "https://coastnews.example/tide-pools"),
                server.negativePreferences.map { it.param("type") to it.param("entity") }.toSet())
        assertTrue(hidden.contains("i1"))
        // The page being read shows the placeholder in the item's place.
        assertTrue(screen.texts().toString(), "You hid this story" in screen.texts() && "Tide pools reveal a hidden nursery" !in screen.texts())
    }

    @Test
    fun muteCopyLinkAndViewOnWeb() {
        screen.tap("Copy link")
        assertEquals("Link copied", ShadowToast.getTextOfLatestToast())
        val clipboard = RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertEquals("https://coastnews.example/tide-pools", clipboard.primaryClip!!.getItemAt(0).text)
        screen.tap("More options")
        screen.tap("View on web")
        assertEquals(Intent.ACTION_VIEW to "https://coastnews.example/tide-pools", screen.started.last().let { it.action to it.dataString })
        screen.tap("More options")
        screen.tap("Mute coastnews.example")
        val item = FlipboardManager.instance.user.getSectionById("home")!!.findItemById("i1")
        assertTrue(FlipboardManager.instance.user.isMuted(item, false))
    }

    @Test
    fun editChangesTheCaptionOfTheMagazinesItem() {
        // Posts a captioned item to mag_reader by a direct HTTP call to the server's compose
        // endpoint before the magazine is opened.
        URL(server.baseUrl() + "v1/social/compose/0?sectionid=mag_reader&message=Worth+a+read&url=https://kitchen.example/sunday-bread").readText()
        screen.back()
        // Opens the magazine from the screen left after going back, so its feed includes the
        // posted item.
        screen.activity.startActivity(SectionActivity.createIntent(screen.activity, "mag_reader", "test"))
        // The card shows the caption in its excerpt's place.
        fun shows(caption: String) = waitFor { views().any { (it as? FLStaticTextView)?.getText()?.endsWith(caption) == true } }
        assertTrue(shows("Worth a read"))
        // Kept to check that posting returns to this same magazine screen.
        val magazine = screen.activity
        screen.tap("More options")
        screen.tap("Edit")
        assertTrue(screen.activity is FlipComposeActivity && "Worth a read" in screen.texts())
        screen.type("Worth a second read")
        screen.tap("Post")
        assertTrue(sent { it.endpoint == "curator/editItem" })
        // After posting, the compose screen is gone and the same magazine instance is on screen
        // again.
        assertTrue(screen.activity === magazine)
        assertTrue(shows("Worth a second read"))
        // Reads the magazine's feed from the server to confirm the stored caption changed.
        assertTrue(URL(server.baseUrl() + "v1/users/updateFeed/0?sections=mag_reader").readText().contains("Worth a second read"))
    }

    @Test
    fun theMagazinesOwnerPinsAndRemovesItsItem() {
        screen.back()
        screen.activity.startActivity(SectionActivity.createIntent(screen.activity, "mag_reader", "test"))
        waitFor { screen.texts().any { it.startsWith("Mapping the oldest trees") } }
        screen.tap("More options")
        screen.tap("Pin to top")
        // The item object from the user's section, whose pinned flag is polled after each tap.
        val item = FlipboardManager.instance.user.findOrCreateSection("mag_reader", null, null, null, null, false).findItemById("i12")
        waitFor { item.pinned }
        // Pinning sends exactly one magazine edit: key magazinePinnedItem with value i12.
        assertEquals(listOf("magazinePinnedItem" to "i12"), calls("curator/editMagazine").map { it.param("key") to it.param("value") })
        screen.tap("More options")
        screen.tap("Unpin")
        waitFor { !item.pinned }
        // Unpinning sends the same key with no value.
        assertEquals(null, calls("curator/editMagazine").last().param("value"))
        screen.tap("More options")
        screen.tap("Remove from magazine")
        waitFor { hidden.contains("i12") }
        // Removal names target m300 and item i12, and the item is reported hidden.
        assertEquals("m300" to "i12", calls("curator/removeItem").single().let { it.param("target") to it.param("oid") })
    }
}
