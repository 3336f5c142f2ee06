/*
 * Renders a video ad card with its label. The text column gets the ad's background colour unless
 * the card blends or the ad has no colour. Changing blend re-renders the item already shown.
 */
package flipboard.gui.section.item

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import flipboard.model.FeedItem
import res.StringRes

/**
 * A video ad card. Alone on a page its text area takes the ad's background colour; sharing a
 * page (blend) it keeps the page's background so it blends in with the other items.
 */
class VideoAdItemView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : ItemCardView(context, attrs) {
    private var blend = false

    fun setBlend(blend: Boolean) {
        this.blend = blend
        feedItem?.let { show(it) }
    }

    override fun show(item: FeedItem) {
        super.show(item)
        setLabel(context.getString(StringRes.item_card_label_video_ad))
        val color = item.backgroundColor
        if (blend || color == null) {
            // Cleared explicitly so that a re-render after setBlend(true) drops a colour set
            // earlier.
            textColumn.background = null
        } else {
            textColumn.setBackgroundColor(Color.parseColor(color))
        }
    }
}
