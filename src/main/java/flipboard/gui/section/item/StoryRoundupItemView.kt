/*
 * Small title-and-publisher card built in code and used as the lead of RoundUpItemView. Bind fills
 * the two texts and sets the tag, and getItem returns the last item bound.
 */
package flipboard.gui.section.item

import android.content.Context
import android.util.TypedValue
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import flipboard.model.FeedItem
import flipboard.service.Section
import res.ColorRes
import res.DimenRes

/**
 * The card of a round-up over its stories: its title and publisher. Tagged with the round-up, so
 * a tap opens it (the section's click handler opens it as a round-up story).
 */
class StoryRoundupItemView(context: Context) : LinearLayout(context), FeedItemView2 {
    private val titleView = TextView(context)
    private val publisherView = TextView(context)
    private var story: FeedItem? = null

    init {
        orientation = VERTICAL
        val padding = resources.getDimensionPixelSize(DimenRes.item_card_padding)
        // Half the card padding goes above and below only; the sides stay flush.
        setPadding(0, padding / 2, 0, padding / 2)
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
        titleView.maxLines = 2
        titleView.setTextColor(ContextCompat.getColor(context, ColorRes.item_card_text))
        publisherView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13f)
        publisherView.setTextColor(ContextCompat.getColor(context, ColorRes.item_card_text_secondary))
        addView(titleView)
        addView(publisherView)
    }

    override fun getView(): View = this

    override fun getItem(): FeedItem? = story

    override fun bind(parentSection: Section?, section: Section?, item: FeedItem?) {
        // A null item keeps the previous story, text and tag.
        if (item == null) {
            return
        }
        story = item
        // The tag is set on each bind, so a reused view never opens the previous story.
        tag = item
        titleView.text = item.strippedTitle
        publisherView.text = item.authorDisplayName
        // An empty or null publisher hides the line instead of leaving a blank row.
        publisherView.visibility = if (item.authorDisplayName.isNullOrEmpty()) GONE else VISIBLE
    }
}
