package flipboard.gui.section.item

import android.content.Context
import android.util.AttributeSet
import android.widget.LinearLayout
import flipboard.model.FeedItem

/** A pagebox shown as a list: its title, then its entries, each opening its own item. */
class PageboxList @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : ItemCardView(context, attrs) {
    private val entries = LinearLayout(context).apply { orientation = VERTICAL }

    init {
        textColumn.addView(entries)
    }

    override fun show(item: FeedItem) {
        super.show(item)
        showSubItems(entries, item.items, MAX_ENTRIES, asTiles = false)
    }

    companion object {
        const val MAX_ENTRIES = 6
    }
}
