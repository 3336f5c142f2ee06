/*
 * Adds a horizontal row inside a sideways scroll view under the card's text column, and refills it
 * with tiles on every show.
 */
package flipboard.gui.section.item

import android.content.Context
import android.util.AttributeSet
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import flipboard.model.FeedItem

/**
 * A pagebox shown as a carousel of tiles that scrolls sideways, each tile opening its own item.
 * Bound with no item it keeps what it shows.
 */
class PageboxPaginatedCarousel @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : ItemCardView(context, attrs) {
    private val tiles = LinearLayout(context).apply { orientation = HORIZONTAL }

    init {
        textColumn.addView(HorizontalScrollView(context).apply { addView(tiles) })
    }

    override fun show(item: FeedItem) {
        super.show(item)
        // Int.MAX_VALUE puts no cap on the tiles; the scroll view makes room for any number of
        // them.
        showSubItems(tiles, item.items, Int.MAX_VALUE, asTiles = true)
    }
}
