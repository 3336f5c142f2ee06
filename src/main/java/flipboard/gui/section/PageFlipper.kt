/*
 * Remembers inserted ids in a set and forwards each new, visible item to onInsert.
 */
package flipboard.gui.section

import flipboard.model.FeedItem
import flipboard.service.Section

/**
 * Puts an item on a page of its own right after the page being read (for example an item the
 * user asked to see next). Each item is inserted at most once until [reset], which the paginator
 * calls when the section is refreshed from scratch.
 */
class PageFlipper(private val section: Section, private val onInsert: (FeedItem) -> Unit) {
    private val insertedIds = mutableSetOf<String>()

    /** Returns false when the item was already inserted, or is hidden in the section. */
    fun insertAfterCurrent(item: FeedItem): Boolean {
        // Items without an id cannot be tracked, so they are never inserted.
        val id = item.id ?: return false
        // The hidden check runs first, so a hidden item does not use up its id.
        if (section.isItemHidden(item) || !insertedIds.add(id)) return false
        onInsert(item)
        return true
    }

    fun reset() {
        insertedIds.clear()
    }
}
