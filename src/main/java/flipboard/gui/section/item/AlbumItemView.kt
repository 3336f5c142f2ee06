/*
 * Adds a picture-count label to the plain card.
 */
package flipboard.gui.section.item

import android.content.Context
import android.util.AttributeSet
import flipboard.model.FeedItem
import res.StringRes

/**
 * An album: its layout's itemContainer is the image area, with the album's title, source and
 * the number of pictures in it.
 */
class AlbumItemView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : ItemCardView(context, attrs) {
    override fun show(item: FeedItem) {
        super.show(item)
        // Counts the item's sub-items, 0 when there are none; 12 sub-items format the label with
        // 12.
        val count = item.items?.size ?: 0
        setLabel(context.getString(StringRes.item_card_album_count, count))
    }
}
