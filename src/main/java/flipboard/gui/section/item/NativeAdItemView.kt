/*
 * Native ad card whose content depends on isUnified, which is fixed at construction; show first
 * picks the item to draw, then the label.
 */
package flipboard.gui.section.item

import android.content.Context
import flipboard.model.FeedItem
import res.StringRes

/**
 * A native ad in the feed: shows the content the ad item refers to (or the ad item itself),
 * marked as sponsored. [isUnified] tells that the ad came as a unified native ad, whose own
 * item carries the content; it is labelled as an ad.
 */
class NativeAdItemView(context: Context, val isUnified: Boolean) : ItemCardView(context) {
    override fun show(item: FeedItem) {
        // A non-unified ad draws refersTo, or the ad item itself when refersTo is null.
        super.show(if (isUnified) item else item.refersTo ?: item)
        setLabel(context.getString(if (isUnified) StringRes.item_card_label_ad else StringRes.item_card_label_sponsored))
    }
}
