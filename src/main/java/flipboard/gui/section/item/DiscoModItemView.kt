/*
 * Wraps one module view, grid or carousel, filling the frame, and passes binding, the current item
 * and page activity straight to it.
 */
package flipboard.gui.section.item

import android.content.Context
import android.view.ViewGroup
import android.widget.FrameLayout
import flipboard.gui.section.SectionViewUsageTracker
import flipboard.model.FeedItem
import flipboard.model.SectionPageTemplate
import flipboard.service.Section

/**
 * A discovery module on a section page: [style] GRID shows it as a [DiscoveryModuleGrid] (its
 * first four items), CAROUSEL as a [DiscoveryModuleCarousel] (all its items in a sideways row).
 * Each tile opens its own item; the tiles seen are logged with [sectionViewUsageTracker].
 */
class DiscoModItemView(
    context: Context,
    parent: ViewGroup?,
    sectionViewUsageTracker: SectionViewUsageTracker?,
    template: SectionPageTemplate?,
    style: DiscoModStyle,
) : FrameLayout(context), FeedItemView2 {
    /**
     * Any style other than GRID builds the carousel.
     */
    private val module: SectionItemView =
        if (style == DiscoModStyle.GRID) DiscoveryModuleGrid(context) else DiscoveryModuleCarousel(context)

    init {
        // The module gets the tracker before it is added and bound.
        module.sectionViewUsageTracker = sectionViewUsageTracker
        addView(module, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
    }

    override fun getView(): DiscoModItemView = this

    /**
     * The item is whatever the module last bound.
     */
    override fun getItem(): FeedItem = module.feedItem

    override fun bind(parentSection: Section?, section: Section?, item: FeedItem?) = module.bind(parentSection, section, item)

    /**
     * The module's answer is returned, so the module decides whether the page state was used.
     */
    override fun setActive(active: Boolean): Boolean = module.setActive(active)
}
