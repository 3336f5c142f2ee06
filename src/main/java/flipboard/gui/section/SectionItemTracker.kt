/*
 * Counts each feed item id once, no matter how often its page is selected or the item is clicked.
 * While the section is hidden, setVisible and onPageSelected hold back the latest selected page,
 * which is then counted when the section shows. Every count, including zero, is posted per section
 * id.
 */
package flipboard.gui.section

import flipboard.model.FeedItem
import flipboard.service.Section

/**
 * The paginator's view of what the user saw and tapped: while the section is visible, the items of
 * each selected page count as viewed once (reported through SectionViewUsageTracker's
 * itemsViewedEvents); clicks mark an item as viewed too.
 */
class SectionItemTracker(private val section: Section) {
    private var visible = false
    /**
     * Holds only the most recent page selected while hidden, so pages passed over before the
     * section shows are never counted.
     */
    private var pendingPage: Group? = null
    /**
     * Remembers every id already reported, so each one adds to a count at most once over the
     * tracker's life.
     */
    private val viewedIds = mutableSetOf<String>()

    fun setVisible(visible: Boolean) {
        this.visible = visible
        if (visible) {
            pendingPage?.let { onPageSelected(it) }
        }
    }

    /** Called when a page settles; its items count once the section is visible. */
    fun onPageSelected(group: Group) {
        if (!visible) {
            pendingPage = group
            return
        }
        pendingPage = null
        markViewed(group.items)
    }

    fun onItemClicked(item: FeedItem) {
        markViewed(listOf(item))
    }

    private fun markViewed(items: List<FeedItem>) {
        // Set.add returns false for an id already present, so only new ids count, and items
        // without an id are dropped. For example, a page of ids a, b and null counts 2, and a
        // later click on a counts 0.
        val count = items.mapNotNull { it.id }.count { viewedIds.add(it) }
        SectionViewUsageTracker.postItemsViewed(section.sectionId, count)
    }
}
