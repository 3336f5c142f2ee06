/*
 * A plain card whose image area is swapped for an ImageItemView, which is bound with the same item
 * each time the card shows one.
 */
package flipboard.gui.section.item

import android.content.Context
import android.util.AttributeSet
import flipboard.model.FeedItem

/**
 * An image item on a phone: the full-page image with its overlays ([ImageItemView]) as the image
 * area, with the caption under it.
 */
class ImageItemViewPhone @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : ItemCardView(context, attrs) {
    /**
     * Field initializers run after ItemCardView's init, so the built-in image area exists to be
     * replaced.
     */
    private val fullPageImage = ImageItemView(context).also { replaceImageArea(it) }

    override fun show(item: FeedItem) {
        super.show(item)
        // Skipped until a section is known.
        section?.let { fullPageImage.bind(null, it, item) }
    }

    fun setIsFullBleed(fullBleed: Boolean) {
        applyFullBleed(fullBleed)
    }

    companion object {
        /** Whether [item]'s image can fill an area of [width] x [height] (fractions of the page) edge to edge. */
        fun canShowFullBleed(item: FeedItem, width: Float, height: Float): Boolean {
            // False when there is no available image, whatever the item would say about the area.
            return item.availableImage != null && item.canShowFullBleedImage(width, height)
        }
    }
}
