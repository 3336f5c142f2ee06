/*
 * Adds a two-column grid under the card's text column once, and refills it with tiles on every
 * show.
 */
package flipboard.gui.section.item

import android.content.Context
import android.util.AttributeSet
import android.widget.GridLayout
import flipboard.model.FeedItem

/** A pagebox shown as a grid of tiles, two per row, each opening its own item. */
class PageboxGrid @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : ItemCardView(context, attrs) {
    /**
     * MAX_TILES of four across two columns lays out as two rows when the grid is full.
     */
    private val grid = GridLayout(context).apply { columnCount = 2 }

    init {
        textColumn.addView(grid)
    }

    override fun show(item: FeedItem) {
        super.show(item)
        showSubItems(grid, item.items, MAX_TILES, asTiles = true)
    }

    companion object {
        const val MAX_TILES = 4
    }
}
