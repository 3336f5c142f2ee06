/*
 * Adds one crash breadcrumb per opened item, naming its id and the section's remote id, or "null"
 * when no section is given.
 */
package flipboard.service

import flipboard.model.FeedItem

/** Notes items opened outside the section's pages (an ad's video player) among the crash breadcrumbs. */
object ItemTracker {
    fun trackItemOpened(section: Section?, item: FeedItem) {
        FlipboardManager.instance.crashInfo.breadcrumbs.add("opened ${item.id} in ${section?.remoteId}")
    }
}
