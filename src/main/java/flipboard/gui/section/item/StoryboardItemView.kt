/*
 * Shows a storyboard group as a card with a sideways-scrolling row of tiles built from its
 * children. show fills the row and keeps the items it produced. The scroll listener set up at
 * construction maps the scroll offset to the first visible tile. Only when that index changes does
 * it fire the page-change callback and log the tiles in view, through the tracker given by its
 * setter.
 */
package flipboard.gui.section.item

import android.content.Context
import android.view.View
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import flipboard.gui.section.SectionViewAdapter
import flipboard.gui.section.SectionViewUsageTracker
import flipboard.model.FeedItem
import res.DimenRes

/**
 * A storyboard: its title and source over a row of tiles, one per story, that scrolls sideways.
 * A tap on a tile opens that story through the page's click listener. Each time the row settles
 * on another tile the page is told, and the tiles then in view are logged.
 */
class StoryboardItemView(context: Context) : ItemCardView(context) {
    private var sectionViewUsageTracker: SectionViewUsageTracker? = null
    private var onHorizontalPageChange: () -> Unit = {}
    private val tiles = LinearLayout(context).apply { orientation = HORIZONTAL }
    private val scroller = HorizontalScrollView(context).apply { addView(tiles) }
    private var shownItems: List<FeedItem> = emptyList()
    private var firstTile = 0

    init {
        textColumn.addView(scroller)
        scroller.setOnScrollChangeListener { _, scrollX, _, _, _ ->
            val tileWidth = resources.getDimensionPixelSize(DimenRes.item_card_tile_width)
            // Integer division gives the tile at the left edge: with 300-pixel tiles, an offset of
            // 650 is tile 2. The +1 below adds a partly shown tile, so a 1000-pixel-wide row logs
            // tiles 2 to 5.
            val first = scrollX / tileWidth
            if (first != firstTile) {
                firstTile = first
                onHorizontalPageChange()
                val visible = shownItems.drop(first).take(scroller.width / tileWidth + 1)
                feedItem?.let { sectionViewUsageTracker?.logVisibleItems(visible, it) }
            }
        }
    }

    fun setSectionViewUsageTracker(tracker: SectionViewUsageTracker?) {
        sectionViewUsageTracker = tracker
    }

    fun setViewFlags(flags: SectionViewAdapter.ItemViewFlags) {
        setInverted(flags.inverted)
    }

    fun setListeners(onClickListener: View.OnClickListener, onHorizontalPageChange: () -> Unit) {
        setOnClickListener(onClickListener)
        this.onHorizontalPageChange = onHorizontalPageChange
    }

    override fun show(item: FeedItem) {
        super.show(item)
        shownItems = showSubItems(tiles, item.items, Int.MAX_VALUE, asTiles = true)
    }
}
