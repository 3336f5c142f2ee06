/*
 * Extension helpers that replace an activity item with the item it refers to, falling back to
 * itself, and map an item's section to the current user's section object, giving null when the
 * item has no section.
 */
package app.core

import flipboard.model.FeedItem
import flipboard.service.FlipboardManager
import flipboard.service.Section

object FeedItemResolver {
    fun FeedItem.unwrapActivityItem(): FeedItem {
        return if (isActivityItem) {
            refersTo ?: this
        } else {
            this
        }
    }

    fun FeedItem.getSectionForItem(): Section? {
        return this.section?.let { section ->
            FlipboardManager.instance.currentUser.getOrCreateSection(
                    section.remoteid, section.feedType, section.title, section.service, section.image?.originalURL, false)
        }
    }
}
