/*
 * Implements the item-view interface without an ItemCardView. The view is inflated once at
 * construction and never changes, and bind only records the item for getItem.
 */
package flipboard.gui.section.item

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.annotation.LayoutRes
import flipboard.model.FeedItem
import flipboard.service.Section

/**
 * Stands in for an item that gets no card of its own (hidden items, header items, unknown
 * types): the view inflated from [layoutRes], laid out for [parent]. It is not tagged with the
 * item, so a tap on it opens nothing.
 */
class PlaceholderItemView(context: Context, parent: ViewGroup?, @LayoutRes layoutRes: Int) : FeedItemView2 {
    /**
     * Inflated against parent without attaching, so parent's layout params apply but the caller
     * must add the view itself.
     */
    private val placeholderView: View = LayoutInflater.from(context).inflate(layoutRes, parent, false)
    private var feedItem: FeedItem? = null

    override fun getView(): View = placeholderView

    override fun getItem(): FeedItem? = feedItem

    /**
     * Sections are ignored, and a null item clears what getItem returns.
     */
    override fun bind(parentSection: Section?, section: Section?, item: FeedItem?) {
        feedItem = item
    }
}
