/*
 * Base class that fixes the bind order for inflated section cards: store the section, store the
 * item, then call bindItem, which each subclass implements to fill itself.
 */
package flipboard.gui.section.item

import android.content.Context
import android.util.AttributeSet
import android.widget.LinearLayout
import flipboard.gui.section.SectionViewUsageTracker
import flipboard.model.FeedItem
import flipboard.service.Section

/**
 * A card of a section page built from a layout inflated into itself (a vertical column): [bind]
 * keeps the section and the item, then the subclass fills itself in [bindItem].
 */
abstract class SectionItemView(context: Context, attrs: AttributeSet?, defStyleAttr: Int) :
    LinearLayout(context, attrs, defStyleAttr), FeedItemView2 {
    var section: Section? = null
    var sectionViewUsageTracker: SectionViewUsageTracker? = null
    /**
     * Calling getItem before the first bind with an item throws, since the lateinit is still
     * unset.
     */
    lateinit var feedItem: FeedItem

    init {
        orientation = VERTICAL
    }

    override fun getView(): SectionItemView = this

    override fun getItem(): FeedItem = feedItem

    override fun bind(parentSection: Section?, section: Section?, item: FeedItem?) {
        this.section = section
        // With a null item the section is still replaced, but bindItem is skipped and the old item
        // stays.
        feedItem = item ?: return
        bindItem()
    }

    abstract fun bindItem()
}
