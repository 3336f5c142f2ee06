/*
 * Drives what a section does with its items: opening them, a section that holds a single item, the
 * scrubber of the horizontal layout, the rate-me page, hidden and changed items, pages inserted
 * after the current one, and the group-magazine prompt. There is no @Before, so each test calls
 * start() itself. Tests that need a preference write it before start(), so the app reads it when
 * it launches. The local find, flipTo and allPageTexts helpers walk the view tree and the pager
 * directly. paginator reaches the section's paginator through reflection to insert pages.
 */
package flipboard.gui.section

import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.SeekBar
import flipboard.activities.SectionActivity
import flipboard.flip.FlipView
import flipboard.launch.AppTest
import flipboard.model.FeedItem
import flipboard.service.CurrentUser
import flipboard.service.FlipboardManager
import flipboard.service.SharedPreferencesProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

/** Opening items, the preselected item, the horizontal layout, the rate-me page, hidden and changed items, page inserts, the cover prompt. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class SectionItemJobsTest : AppTest() {
    /**
     * Four idle passes, enough for pages started by a flip or a new screen to lay out.
     */
    private fun settle() = repeat(4) { screen.idle() }

    private fun open(sectionId: String) {
        screen.activity.startActivity(SectionActivity.createIntent(screen.activity, sectionId, "link"))
        settle()
    }

    /**
     * Searches depth-first from the window's decor view in child order and returns the first view
     * of the given type, the root included; it returns null when none matches.
     */
    private fun <T : View> find(type: Class<T>, view: View = screen.activity.window.decorView): T? =
            if (type.isInstance(view)) type.cast(view)
            else (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { find(type, group.getChildAt(it)) } }

    private fun flipTo(page: Int) {
        find(FlipView::class.java)!!.setCurrentPage(page, false)
        screen.idle()
    }

    /** The paginator of the section on screen. */
    private fun paginator() = SectionViewController::class.java.getDeclaredField("paginator").apply { isAccessible = true }
            .get((screen.activity as SectionActivity).presenter) as Paginator

    private fun insertedItem() = FeedItem().apply { type = "post"; id = "inserted"; title = "A story put next"; sourceURL = "https://next.example/story" }

    /** The texts of every page, flipping through them from the first. */
    private fun allPageTexts(pages: Int = 12): List<String> = (0 until pages).flatMap { flipTo(it); screen.texts() }

    @Test
    fun tappingAnItemOpensItsScreenUnlessClicksAreBlocked() {
        start()
        settle()
        // While item clicks are blocked, the tap must leave the section screen in front.
        FlipboardManager.instance.isItemClickBlocked = true
        screen.tap("Tide pools reveal a hidden nursery")
        assertTrue(screen.activity is SectionActivity)
        FlipboardManager.instance.isItemClickBlocked = false
        screen.tap("Tide pools reveal a hidden nursery")
        assertTrue(screen.activity is ItemDetailActivity)
        assertTrue(screen.texts().contains("Researchers count juvenile fish in rock pools along the coast."))
    }

    @Test
    fun aSectionItemOpensItsSection() {
        start()
        pageWhere { "Weekend Reads" in screen.texts() }
        screen.tap("Weekend Reads")
        assertEquals("mag_weekend", screen.activity.intent.getStringExtra(SectionActivity.EXTRA_SECTION_ID))
        assertTrue(waitFor { "Slow reads for Saturday and Sunday." in screen.texts() })
    }

    @Test
    fun aSectionOpenedOnItsOnlyItemOpensItAndCloses() {
        start()
        settle()
        // The section screen is captured right after it starts, before the settle that opens the
        // item detail on top of it.
        screen.activity.startActivity(SectionActivity.createIntent(screen.activity, "story_snow", "link"))
        screen.idle()
        val sectionScreen = screen.activity
        settle()
        assertTrue(screen.activity is ItemDetailActivity)
        assertEquals("The quiet science of snow", screen.texts().first())
        // The section screen finishes itself once it has opened its only item.
        assertTrue(sectionScreen is SectionActivity && sectionScreen.isFinishing)
    }

    @Test
    fun theScrubberFollowsThePagerAndMovesIt() {
        // Written with commit, which is synchronous, before start(), so the app launches in the
        // horizontal layout.
        SharedPreferencesProvider.sharedPreferences.edit().putBoolean(FlipboardManager.PREF_HORIZONTAL_LAYOUT, true).commit()
        start()
        settle()
        val pager = find(FlipView::class.java)!!
        val bar = find(SeekBar::class.java)!!
        flipTo(2)
        // The bar moves one step per page: page 2 gives progress 2.
        assertEquals(2, bar.progress)
        screen.tap("First")
        assertEquals(0, pager.currentPageIndex)
        val now = SystemClock.uptimeMillis()
        val y = bar.height / 2f
        // A down and an up 50 ms apart at the bar's centre make a tap that seeks to about the
        // middle of the bar.
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, bar.width * 0.5f, y, 0))
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, bar.width * 0.5f, y, 0))
        screen.idle()
        assertTrue(pager.currentPageIndex > 0)
        // After the seek, the pager follows the bar's progress.
        assertEquals(bar.progress, pager.currentPageIndex)
        screen.tap("Last")
        assertTrue(pager.currentPageIndex > 2)
        assertEquals(pager.currentPageIndex, bar.progress)
    }

    @Test
    @Config(qualifiers = "sw600dp-w800dp-h1280dp-mdpi")
    fun tabletsShowTheRateMePage() {
        start()
        settle()
        // One rate-me page a launch, however many pages are flipped.
        assertEquals(1, allPageTexts(8).count { it == "Enjoying the app? Tell others what you think." })
        // Showing the page stores a nonzero rate_time in the preferences.
        assertTrue(FlipboardManager.instance.sharedPreferences.getLong("rate_time", 0) > 0)
    }

    /** A board's topic space keeps its first page, under the topic bar, when a page is put after it. */
    @Test
    fun theTopicSpacesFirstPageStaysWhenAPageIsInserted() {
        openFromHome("Coast Stories", displayMode = "Modern")
        assertTrue(waitFor { find(HomeCarouselItemView::class.java) != null })
        val carousel = find(HomeCarouselItemView::class.java)
        // insertAfterCurrent reports whether the page was put in.
        assertTrue(paginator().pageFlipper.insertAfterCurrent(insertedItem()))
        screen.idle()
        flipTo(1)
        assertTrue(screen.texts().contains("A story put next"))
        flipTo(0)
        // The carousel must be the same view instance, not a rebuilt one.
        assertTrue(carousel === find(HomeCarouselItemView::class.java))
    }

    @Test
    fun aHiddenItemShowsThePlaceholderOnItsPage() {
        start()
        settle()
        val home = FlipboardManager.instance.user.sections.first()
        // Hides item i10 of the user's first section by posting the message the app listens for,
        // not by tapping.
        FlipboardManager.instance.user.eventBus.post(CurrentUser.ItemHiddenMessage(home.findItemById("i10")!!))
        val texts = allPageTexts()
        assertTrue(texts.contains("You hid this story"))
        assertFalse(texts.contains("Bees that nest in old snail shells"))
    }

    @Test
    fun aChangedGroupUpdatesItsPagesAndAnEmptiedOneIsRemoved() {
        start()
        settle()
        open("picks")
        settle()
        assertTrue(allPageTexts(4).containsAll(listOf("A garden on the roof", "Night swimming in the bay")))
        val section = (screen.activity as SectionActivity).presenter.section
        val group = section.findItemById("g_picks")!!
        // Shrinks the group to its first item and announces the change, so only that item's page
        // stays.
        group.items = group.items!!.take(1)
        FlipboardManager.instance.user.eventBus.post(CurrentUser.ItemChangedMessage(group))
        var texts = allPageTexts(4)
        assertTrue(texts.contains("A garden on the roof"))
        assertFalse(texts.contains("Night swimming in the bay"))
        // An emptied group is removed from the feed and the user is told so with a toast.
        group.items = emptyList()
        FlipboardManager.instance.user.eventBus.post(CurrentUser.ItemChangedMessage(group))
        screen.idle()
        assertEquals("Removed from your feed", ShadowToast.getTextOfLatestToast())
        texts = allPageTexts(4)
        assertFalse(texts.contains("A garden on the roof"))
        // The story after the group takes over its place in the pages.
        assertTrue(texts.contains("A library that lends tools"))
    }

    @Test
    fun anInsertedItemGetsThePageAfterTheCurrentOne() {
        start()
        settle()
        assertTrue(paginator().pageFlipper.insertAfterCurrent(insertedItem()))
        screen.idle()
        flipTo(1)
        assertTrue(screen.texts().contains("A story put next"))
    }

    @Test
    fun reachingPageTwoOfAListedMagazineWithACoverShowsThePrompt() {
        // The prompt list is a JSON array of section ids, written before start() so it is read at
        // launch.
        SharedPreferencesProvider.sharedPreferences.edit().putString("group_magazine_prompt_list", "[\"mag_weekend\"]").commit()
        start()
        settle()
        open("mag_weekend")
        // Page index 1 is the magazine's second page, where the prompt appears.
        flipTo(1)
        assertTrue(screen.texts().contains("You joined this group magazine. Open its board to follow along."))
    }
}
