/*
 * Reuses the item card's views for a status: after the base card is drawn, the title becomes the
 * author, the source is given null and the excerpt holds the text.
 */
package flipboard.gui.section.item

import android.content.Context
import android.util.AttributeSet
import flipboard.model.FeedItem

/**
 * A status (a short post by a person), in the classic layout: the author, the status text and
 * its image area.
 */
class StatusItemView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : ItemCardView(context, attrs) {
    override fun show(item: FeedItem) {
        super.show(item)
        setTextOrGone(titleView, item.authorDisplayName)
        setTextOrGone(sourceView, null)
        // Plain text first, else the stripped title.
        setTextOrGone(excerptView, item.plainText ?: item.strippedTitle)
    }
}
