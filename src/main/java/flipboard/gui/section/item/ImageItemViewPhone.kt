package flipboard.gui.section.item

import android.content.Context
import android.util.AttributeSet
import flipboard.model.FeedItem

/** An image item on a phone: the image area with the caption under it, or over it when full bleed. */
class ImageItemViewPhone @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : ItemCardView(context, attrs) {
    fun setIsFullBleed(fullBleed: Boolean) {
        applyFullBleed(fullBleed)
    }

    companion object {
        /** Whether [item]'s image can fill an area of [width] x [height] (fractions of the page) edge to edge. */
        fun canShowFullBleed(item: FeedItem, width: Float, height: Float): Boolean {
            return item.availableImage != null && item.canShowFullBleedImage(width, height)
        }
    }
}
