/*
 * Item card with a scrolling tile row under its text column, refilled on every show from the
 * storyboard being drawn.
 */
package flipboard.gui.section.item

import android.content.Context
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import flipboard.model.FeedItem
import res.StringRes

/**
 * A sponsored storyboard (or a storyboard outside the home carousel): the storyboard the item
 * refers to, labelled as sponsored when it is promoted, with a row of its stories.
 */
class SponsoredStoryboardItemView(context: Context) : ItemCardView(context) {
    private val tiles = LinearLayout(context).apply { orientation = HORIZONTAL }

    init {
        textColumn.addView(HorizontalScrollView(context).apply { addView(tiles) })
    }

    override fun show(item: FeedItem) {
        val storyboard = item.refersTo ?: item
        super.show(storyboard)
        // The sponsored check reads the original item, while the title and tiles come from the
        // storyboard it refers to.
        setLabel(if (item.isSponsoredStoryboard) context.getString(StringRes.item_card_label_sponsored) else null)
        showSubItems(tiles, storyboard.items, Int.MAX_VALUE, asTiles = true)
    }
}
