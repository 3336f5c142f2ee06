/*
 * Adapts a single-item package to the feed view holder contract by unwrapping its feed item and
 * binding it into a status compose view.
 */
package flipboard.gui.section.item

import android.content.Context
import feed.PackageItem
import feed.PackageItemViewHolder
import feed.SingleItemPackage
import flipboard.model.FeedItem
import flipboard.service.Section

// Shows a package's single feed item in the Compose-based status item view.
internal class StatusItemViewHolder(
    context: Context,
    private val view: StatusItemComposeView = StatusItemComposeView(
        context).apply { setNGL(true) }
):PackageItemViewHolder(view) {

    override fun bind(packageItem: PackageItem, section: Section) {
        // These casts assume a SingleItemPackage holding a FeedItem; any other type throws
        // ClassCastException.
        val item = (packageItem as SingleItemPackage).entry().value() as FeedItem
        view.bind(
            null, section, item
        )
    }

}
