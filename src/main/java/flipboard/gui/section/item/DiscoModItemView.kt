package flipboard.gui.section.item

import android.content.Context
import android.view.ViewGroup
import android.widget.GridLayout
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import flipboard.gui.section.SectionViewUsageTracker
import flipboard.model.FeedItem
import flipboard.model.SectionPageTemplate

/**
 * A discovery module: its title and description over tiles of the module's items, each tile opening
 * its own item. [style] GRID shows the first four in two rows; CAROUSEL shows them all in a row
 * that scrolls sideways. The tiles shown are logged with [sectionViewUsageTracker].
 */
class DiscoModItemView(
    context: Context,
    parent: ViewGroup?,
    private val sectionViewUsageTracker: SectionViewUsageTracker?,
    template: SectionPageTemplate?,
    private val style: DiscoModStyle,
) : ItemCardView(context) {
    private val tiles: ViewGroup = if (style == DiscoModStyle.GRID) {
        GridLayout(context).apply { columnCount = 2 }
    } else {
        LinearLayout(context).apply { orientation = HORIZONTAL }
    }

    init {
        textColumn.addView(if (style == DiscoModStyle.GRID) tiles else HorizontalScrollView(context).apply { addView(tiles) })
    }

    override fun show(item: FeedItem) {
        super.show(item)
        imageArea.visibility = GONE
        val shown = showSubItems(tiles, item.items, if (style == DiscoModStyle.GRID) GRID_TILES else Int.MAX_VALUE, asTiles = true)
        sectionViewUsageTracker?.logVisibleItems(shown, item)
    }

    companion object {
        const val GRID_TILES = 4
    }
}
