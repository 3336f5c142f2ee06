/*
 * Routes an item tap by the item's kind. Activity items are unwrapped first. Section cards go to
 * SectionLinkNavigator and videos go to VideoIntentHelper. All other items are stored in
 * openedItems before ItemDetailActivity starts, which is how its onCreate finds them through
 * findItem. openItem only derives navFrom and then calls open.
 */
package flipboard.gui.section

import android.view.View
import app.core.FeedItemResolver.getSectionForItem
import app.core.FeedItemResolver.unwrapActivityItem
import app.core.VideoIntentHelper
import flipboard.activities.FlipboardActivity
import flipboard.model.FeedItem
import flipboard.model.ValidItem
import flipboard.service.FlipboardManager
import flipboard.service.Section

/**
 * Opens an item of a section on its own screen ([ItemDetailActivity]), and a section item on its
 * section's screen. The opened item is remembered by id so the screen finds it again; after the
 * process restarts it is looked up in the user's sections.
 */
object ItemOpener {
    /**
     * Keyed by item id and guarded by its own lock on every access; a later open with the same id
     * replaces the entry.
     */
    private val openedItems = HashMap<String, FeedItem>()

    fun open(item: ValidItem, section: Section, activity: FlipboardActivity, fromPreselection: Boolean,
             transitionView: View?, navFrom: String, isInitialLoad: Boolean) {
        // An activity ("liked by ...") opens the item it refers to, in that item's own section when it names one.
        val opened = item.legacyItem.unwrapActivityItem()
        // The original section is used when the item names none.
        val itemSection = opened.getSectionForItem() ?: section
        // A section item (a magazine's card) opens that section.
        if (opened.isSection && opened.section != null) return SectionLinkNavigator.fromSection(itemSection).open(activity, navFrom)
        // Videos leave here for the video player and are not stored for findItem.
        if (opened.isVideo) {
            VideoIntentHelper.launchVideo(activity, section.sectionId, itemSection.sectionId, null, opened, opened.sourceURL, navFrom,
                    logUsage = true, toFront = false)
            return
        }
        // The unwrapped item's id is preferred, then the tapped item's.
        val itemId = opened.id ?: item.id
        // Stored before the activity starts, so the new screen can find it.
        synchronized(openedItems) { openedItems[itemId] = opened }
        val intent = ItemDetailActivity.createIntent(activity, itemSection.sectionId, itemId, navFrom, isInitialLoad)
        activity.startActivity(intent)
        // A preselected item replaces the section's opening animation; a tapped one slides in.
        if (fromPreselection || transitionView == null) {
            // Drops the transition animation when there is no view to animate from.
            activity.overridePendingTransition(0, 0)
        }
    }

    /** An opened item, or the item with this id in one of the user's sections. */
    internal fun findItem(sectionId: String, itemId: String): FeedItem? =
            synchronized(openedItems) { openedItems[itemId] }
                    ?: FlipboardManager.instance.user.sections.firstOrNull { it.sectionId == sectionId }?.findItemById(itemId)
}

/**
 * Opens a tapped item of [itemList] (the one item-click helper: the section's pages and the story
 * roundup call it). [position] is the position inside a story roundup (null elsewhere) and
 * [isFromSearch] marks items opened from search results; both only change the navFrom reported.
 */
fun openItem(item: ValidItem, itemList: Section, position: Int?, activity: FlipboardActivity, isFromSearch: Boolean,
             anchorView: View, navFrom: String) {
    // Search wins over position: navFrom "section" with position 2 reports "section_2", but from
    // search it reports "search".
    val from = when {
        isFromSearch -> "search"
        position != null -> "${navFrom}_$position"
        else -> navFrom
    }
    ItemOpener.open(item, itemList, activity = activity, fromPreselection = false, transitionView = anchorView, navFrom = from,
            isInitialLoad = false)
}
