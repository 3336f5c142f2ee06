/*
 * A ListAdapter that makes one fixed-size tile per feed item and hands each to a new
 * DiscoveryTileBinder on bind; DiffUtil compares lists with SAME_ITEM.
 */
package flipboard.gui.section.item

import android.view.ViewGroup
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import flipboard.service.Section
import resources.DimenRes
import tiles.DiscoveryTileBinder

/** The tiles of a discovery carousel, one per item, square or tall as [tileType] says, in a sideways row. */
class DiscoveryModuleCarouselAdapter(private val tileType: TileType, private val section: Section?) :
    ListAdapter<flipboard.model.FeedItem, DiscoveryModuleCarouselAdapter.TileHolder>(SAME_ITEM) {

    class TileHolder(val tile: TileItemView) : RecyclerView.ViewHolder(tile)

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        /**
         * Sets a horizontal manager only when the RecyclerView has none, so a manager already set
         * is kept.
         */
        if (recyclerView.layoutManager == null) {
            recyclerView.layoutManager = LinearLayoutManager(recyclerView.context, LinearLayoutManager.HORIZONTAL, false)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TileHolder {
        val tile = TileItemView(parent.context)
        val width = parent.resources.getDimensionPixelSize(DimenRes.discovery_module_tile_width)
        // Tall tiles are half again as high as wide, in integer math; a width of 200 px gives a
        // height of 300.
        tile.layoutParams = RecyclerView.LayoutParams(width, if (tileType == TileType.TALL) width * 3 / 2 else width)
        return TileHolder(tile)
    }

    override fun onBindViewHolder(holder: TileHolder, position: Int) {
        DiscoveryTileBinder(holder.tile, section, "discovery_module_carousel").bind(getItem(position))
    }

    private companion object {
        val SAME_ITEM = object : DiffUtil.ItemCallback<flipboard.model.FeedItem>() {
            // Items match by equals but count as unchanged only when they are the same instance,
            // so an equal new copy is bound again.
            override fun areItemsTheSame(oldItem: flipboard.model.FeedItem, newItem: flipboard.model.FeedItem) = oldItem == newItem
            override fun areContentsTheSame(oldItem: flipboard.model.FeedItem, newItem: flipboard.model.FeedItem) = oldItem === newItem
        }
    }
}
