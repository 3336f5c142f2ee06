/*
 * Adds a vertical column of entries under the card's text column once, and refills it on every
 * show after the base card is drawn.
 */
package flipboard.gui.section.item

import android.content.Context
import android.util.AttributeSet
import android.widget.LinearLayout
import flipboard.model.FeedItem

/** A list item (or a list pagebox): its title, then the titles of the items in the list, each opening its own item. */
class ListItemView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : ItemCardView(context, attrs) {
    private val entries = LinearLayout(context).apply { orientation = VERTICAL }

    init {
        textColumn.addView(entries)
    }

    override fun show(item: FeedItem) {
        super.show(item)
        // The column is added in init, before any show, so showSubItems always fills a view
        // already inside the card.
        showSubItems(entries, item.items, MAX_ENTRIES, asTiles = false)
    }

    companion object {
        const val MAX_ENTRIES = 5
    }
}
