/*
 * Stacks a text line over one child card in a vertical LinearLayout. bind writes the activity's
 * author and title into the line and hands the child the item the activity refers to. Without a
 * child set through setChildView, bind only updates the line.
 */
package flipboard.gui.section.item

import android.content.Context
import android.util.AttributeSet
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
 * An activity (someone liked, flipped or commented on an item): a line that tells who did what,
 * over the card of the item it refers to (the child view).
 */
class ActivityItemView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : LinearLayout(context, attrs), FeedItemView2 {
    private val activityLine = TextView(context)
    private var childView: FeedItemView2? = null
    private var feedItem: FeedItem? = null

    init {
        orientation = VERTICAL
        val padding = resources.getDimensionPixelSize(DimenRes.item_card_padding)
        activityLine.setPadding(padding, padding, padding, 0)
        activityLine.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13f)
        activityLine.setTextColor(ContextCompat.getColor(context, ColorRes.item_card_text_secondary))
        addView(activityLine, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
    }

    /**
     * Any previous child is removed first, so only one card sits under the line; height 0 with
     * weight 1 gives it the height the line leaves.
     */
    fun setChildView(child: FeedItemView2) {
        childView?.let { removeView(it.view) }
        childView = child
        addView(child.view, LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f))
    }

    override fun getView(): View = this

    override fun getItem(): FeedItem? = feedItem

    /** An activity item shows its line and binds the child to the item it refers to. */
    override fun bind(parentSection: Section?, section: Section?, item: FeedItem?) {
        if (item == null) {
            return
        }
        feedItem = item
        val referred = item.refersTo
        if (referred != null) {
            // Author and title, with nulls skipped, joined by a space; Ana and liked this give Ana
            // liked this, and two nulls give empty text, which hides the line.
            activityLine.text = listOfNotNull(item.authorDisplayName, item.strippedTitle).joinToString(" ")
            activityLine.visibility = if (activityLine.text.isEmpty()) GONE else VISIBLE
        }
        // The child gets the referred item, or the activity item itself when it refers to nothing.
        childView?.bind(parentSection, section, referred ?: item)
    }
}
