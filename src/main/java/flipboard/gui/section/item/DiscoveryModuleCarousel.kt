/*
 * Shows a titled horizontal carousel of feed items and reports which of them were on screen. The
 * constructor reads styled attributes to choose a tile type, which fixes the layout and tile
 * offset. It then wires spacing, snapping and an idle-scroll listener onto the RecyclerView.
 * bindItem fills the texts, sets each child's parent to the module's feed item, hands the list to
 * a new adapter and tracks impressions once after the next layout. Later impressions are tracked
 * each time scrolling settles, but only while setActive has marked the view active.
 */
package flipboard.gui.section.item

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewTreeObserver
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import core.CarouselSnapHelper
import core.ImpressionTracker
import extensions.setTextOrHide
import flipboard.gui.TileSpacingDecoration
import flipboard.model.FeedItem
import resources.DimenRes
import resources.IdRes
import resources.LayoutRes
import resources.StyleableRes

/**
 * A module with a title, an optional subtitle and a horizontally scrolling carousel of items.
 */
class DiscoveryModuleCarousel @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyleAttr: Int = 0
) : SectionItemView(context, attrs, defStyleAttr) {

    /**
     * Copy of the bound items, kept so trackVisibleItems can map visible adapter positions back to
     * feed items.
     */
    private var items = listOf<FeedItem>()
    private var spacing: Int
    private val tileOffset: Int
    private lateinit var adapterTileType: TileType
    private val layoutResId: Int

    private var active = false

    private val itemView: View
    private val recyclerView: RecyclerView
    private val titleView: TextView
    private val subtitleView: TextView?
    private lateinit var discoveryModuleCarouselAdapter: DiscoveryModuleCarouselAdapter

    init {
        val array = context.obtainStyledAttributes(attrs, StyleableRes.DiscoveryModuleView, 0, 0)
        spacing = array.getDimensionPixelSize(StyleableRes.DiscoveryModuleView_spacing, context.resources.getDimensionPixelSize(DimenRes.discovery_module_tile_spacing))
        // A missing attribute yields -1, and any index outside the enum falls back to
        // STANDARD_SQUARE through getOrElse.
        adapterTileType = TileType.values().getOrElse(array.getInt(StyleableRes.DiscoveryModuleView_tileType, -1)) { TileType.STANDARD_SQUARE }
        array.recycle()

        // Both layoutResId and tileOffset are vals assigned here, so every tile type needs its own
        // branch.
        when (adapterTileType) {
            TileType.STANDARD_SQUARE -> {
                layoutResId = LayoutRes.discovery_module_carousel_square
                tileOffset = context.resources.getDimensionPixelOffset(DimenRes.discovery_module_square_tile_offset)
            }
            TileType.TALL -> {
                layoutResId = LayoutRes.discovery_module_carousel_tall
                tileOffset = context.resources.getDimensionPixelOffset(DimenRes.discovery_module_tall_tile_offset)
            }
        }

        itemView = LayoutInflater.from(context).inflate(layoutResId, this)

        recyclerView = itemView.findViewById(IdRes.discovery_module_recycler_view)
        titleView = itemView.findViewById(IdRes.discovery_module_title_view)
        // Nullable because the inflated layout may lack a subtitle view, in which case bindItem
        // skips it.
        subtitleView = itemView.findViewById(IdRes.discovery_module_subtitle_view)
        recyclerView.addItemDecoration(TileSpacingDecoration(spacing, tileOffset))
        CarouselSnapHelper().attach(recyclerView)
        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                if (newState == RecyclerView.SCROLL_STATE_IDLE && active) {
                    trackVisibleItems()
                }
            }
        })
    }

    private fun trackVisibleItems() {
        val section = this.section ?: return
        val sectionViewUsageTracker = this.sectionViewUsageTracker ?: return
        val layoutManager = recyclerView.layoutManager
        if (layoutManager !is LinearLayoutManager) return
        // Without items there is no range to clamp the visible positions to
        if (items.isEmpty()) return

        // findFirstVisibleItemPosition returns -1 when nothing is laid out, and clamping turns
        // that into 0. For example, with 5 items and no visible children, the sublist covers
        // position 0 only.
        val firstVisiblePosition = layoutManager.findFirstVisibleItemPosition().coerceIn(0, items.size - 1)
        val lastVisiblePosition = layoutManager.findLastVisibleItemPosition().coerceIn(0, items.size - 1)

        // The subList end is exclusive, hence the +1 to include the last visible item.
        sectionViewUsageTracker.trackImpressions(
            items.subList(firstVisiblePosition, lastVisiblePosition + 1),
            feedItem,
            section,
            "discovery_module_carousel"
        )
    }

    override fun bindItem() {
        // A new adapter is created on every bind, so it always carries the current tile type and
        // section.
        discoveryModuleCarouselAdapter = DiscoveryModuleCarouselAdapter(adapterTileType, section)
        titleView.let {
            setTextOrHide(it, item.title)
        }
        subtitleView?.let {
            setTextOrHide(it, item.subtitle)
        }
        items = item.items ?: emptyList()
        for (it in items) {
            it.parentGroup = feedItem
        }
        discoveryModuleCarouselAdapter.submitList(items)
        recyclerView.adapter = discoveryModuleCarouselAdapter

        // Visible positions are only known after layout, so the first impression pass waits for
        // the next global layout. The listener removes itself so it runs once per bind.
        val listener = object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                recyclerView.viewTreeObserver.removeOnGlobalLayoutListener(this)
                trackVisibleItems()
            }
        }
        recyclerView.viewTreeObserver.addOnGlobalLayoutListener(listener)
    }

    /**
     * Returns the requested state rather than the value returned by super.
     */
    override fun setActive(active: Boolean): Boolean {
        super.setActive(active)

        this.active = active
        if (active) {
            ImpressionTracker.forView(this).startTracking(false, false)
        } else {
            ImpressionTracker.forView(this).stopTracking()
        }

        return active
    }
}
