/*
 * Binds one feed item into a tile view and wires its tap. Text goes through setTextOrHide, so a
 * missing title, byline or excerpt hides that line. The byline prefers the author and falls back
 * to the source domain. The tap handler converts the item to a valid item on each tap, and opens
 * it only when that conversion succeeds and a section was given.
 */
package tiles

import extensions.findActivity
import extensions.setTextOrHide
import flipboard.gui.section.item.BaseTileView
import flipboard.gui.section.openItem
import flipboard.model.FeedItem
import flipboard.model.toValidItem
import flipboard.service.Section
import flipboard.util.ImageLoader

/** Fills a tile with an item (image, title, source, excerpt); a tap opens the item, reported as from [navFrom]. */
class DiscoveryTileBinder(private val tile: BaseTileView, private val section: Section?, private val navFrom: String) {
    fun bind(item: FeedItem) {
        ImageLoader.with(tile.context).load(item.availableImage).into(tile.imageView)
        tile.titleView.setTextOrHide(item.strippedTitle)
        tile.primarySubTitleView.setTextOrHide(item.authorDisplayName ?: item.sourceDomain)
        tile.secondarySubTitleView.setTextOrHide(item.strippedExcerptText)
        // setOnClickListener replaces any earlier listener, so a rebound tile opens only its
        // newest item.
        tile.setOnClickListener { view ->
            val validItem = item.toValidItem() ?: return@setOnClickListener
            section?.let { openItem(validItem, it, null, view.findActivity(), false, view, navFrom) }
        }
    }
}
