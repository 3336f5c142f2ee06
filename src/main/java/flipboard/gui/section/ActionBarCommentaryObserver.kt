package flipboard.gui.section

import flipboard.model.FeedItem
import flipboard.service.FlipboardManager

/**
 * Refreshes the action states of an [ItemActionBar] when an item's commentary changes
 */
class ActionBarCommentaryObserver(private val actionBar: ItemActionBar) : FeedItem.CommentaryChangedObserver {

    /**
     * Views are only touched on the UI thread, so the refresh is posted there.
     */
    override fun onCommentaryChanged(item: FeedItem) {
        FlipboardManager.instance.postOnUiThread { ItemActionBar.refreshActionStates(actionBar, item) }
    }
}
