package flipboard.gui.section

import flipboard.model.FeedItem
import flipboard.service.FlipboardManager

/**
 * Refreshes an [AttributionTablet] when an item's commentary changes
 */
class AttributionTabletObserver(private val tablet: AttributionTablet) : FeedItem.CommentaryChangedObserver {

    /**
     * Hands the refresh to the UI thread, the only place the tablet's views may change.
     */
    override fun onCommentaryChanged(item: FeedItem) {
        FlipboardManager.instance.runOnUiThread { tablet.refreshCommentary() }
    }
}
