/*
 * Shows a title and a grid of four tile views inflated from one layout. On bind, it gives each
 * child item of the feed item to a tile binder, pairing items with tiles by position.
 */
package flipboard.gui.section.item

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import extensions.setTextOrHide
import resources.IdRes
import resources.LayoutRes
import tiles.DiscoveryTileBinder

/**
 * A module with a title and a grid of four item tiles.
 */
class DiscoveryModuleGrid @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : SectionItemView(context, attrs, defStyleAttr) {

    private val itemView: View
    private val tileViews: List<BaseTileView>
    private val titleView: TextView

    init {
        itemView = LayoutInflater.from(context).inflate(LayoutRes.discovery_module_grid, this)

        titleView = itemView.findViewById(IdRes.discovery_module_grid_title)

        tileViews = listOf(
            itemView.findViewById(IdRes.discovery_module_grid_tile_one),
            itemView.findViewById(IdRes.discovery_module_grid_tile_two),
            itemView.findViewById(IdRes.discovery_module_grid_tile_three),
            itemView.findViewById(IdRes.discovery_module_grid_tile_four)
        )
    }

    override fun bindItem() {
        setTextOrHide(titleView, item.title)

        // zip stops at the shorter list, so fewer than four items leave the remaining tiles
        // unbound. Extra items are ignored, and null items bind nothing.
        feedItem.items?.zip(tileViews)?.forEach { (item, view) ->
            DiscoveryTileBinder(view, section, "discovery_module_grid").bind(item)
        }
    }
}
