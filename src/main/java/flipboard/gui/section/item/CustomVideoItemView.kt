/*
 * A plain card, built in code, with its label set to the video label.
 */
package flipboard.gui.section.item

import android.content.Context
import flipboard.model.FeedItem
import res.StringRes

/** A video served from the publisher's own player (not YouTube): title, source and a video label. */
class CustomVideoItemView(context: Context) : ItemCardView(context) {
    override fun show(item: FeedItem) {
        super.show(item)
        // Set after super.show so it replaces any label from an earlier show.
        setLabel(context.getString(StringRes.item_card_label_video))
    }
}
