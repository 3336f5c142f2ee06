/*
 * Holds three attribution views for items. AttributionTablet builds a source line through
 * SectionAvatars.buildAttribution and a counts line from the item's commentary. It keeps its
 * observer on the bound item only while attached, so bind, attach and detach each move that
 * registration. ItemActionBarAttribution sets a single text line and returns the item it was bound
 * with. AttributionBadgeView switches between a tweet badge and nothing.
 */
package flipboard.gui.section

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import flipboard.app.R
import flipboard.model.FeedItem
import flipboard.service.Section

/**
 * The attribution block of a classic item on tablets: who the item is by, and its like and
 * comment counts, which follow the item's commentary while the view is attached.
 */
class AttributionTablet @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : LinearLayout(context, attrs) {
    private val sourceView = TextView(context)
    private val countsView = TextView(context)
    /**
     * Registered on the bound item only between attach and detach.
     */
    private val observer = AttributionTabletObserver(this)
    private var section: Section? = null
    private var item: FeedItem? = null
    private var inverted = false

    init {
        orientation = VERTICAL
        addView(sourceView)
        addView(countsView)
        applyColors()
    }

    fun bind(section: Section, item: FeedItem) {
        // The observer leaves the old item first, so an attached view listens to one item at a
        // time; a detached view registers later in onAttachedToWindow.
        if (isAttachedToWindow) this.item?.removeObserver(observer)
        this.section = section
        this.item = item
        if (isAttachedToWindow) item.addObserver(observer)
        // The span colour comes from the current text colour, so applyColors must run before this
        // for the line to match the inverted state.
        sourceView.text = SectionAvatars.buildAttribution(context, section, item, sourceView.currentTextColor, true, true, false)
        refreshCommentary()
    }

    /** Re-reads the item's like and comment counts; hidden when there are none. */
    fun refreshCommentary() {
        val commentary = item?.commentary
        // Both counts fall back to 0 with no item or commentary; likes 0 and comments 2 still show
        // the line, while 0 and 0 hide it.
        val likes = commentary?.likeCount(section?.isRestricted() == true) ?: 0
        val comments = commentary?.commentCount() ?: 0
        countsView.text = context.getString(R.string.attribution_commentary_format, likes, comments)
        countsView.visibility = if (likes + comments > 0) VISIBLE else GONE
    }

    fun setInverted(inverted: Boolean) {
        this.inverted = inverted
        applyColors()
        // Rebinding rebuilds the source line, whose colour is fixed in its span and would
        // otherwise keep the old colour.
        item?.let { i -> section?.let { s -> bind(s, i) } }
    }

    private fun applyColors() {
        sourceView.setTextColor(if (inverted) Color.WHITE else Color.DKGRAY)
        countsView.setTextColor(if (inverted) Color.LTGRAY else Color.GRAY)
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        item?.addObserver(observer)
        // Counts may have changed while no observer was registered, so they are read again on each
        // attach.
        refreshCommentary()
    }

    override fun onDetachedFromWindow() {
        item?.removeObserver(observer)
        super.onDetachedFromWindow()
    }
}

/**
 * The attribution in an item's action bar: the item's author and source, or a status's author.
 * Each bind returns the item whose text becomes the bar's caption.
 */
class ItemActionBarAttribution @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : LinearLayout(context, attrs) {
    private val textView = TextView(context)
    private var inverted = false

    init {
        orientation = HORIZONTAL
        addView(textView)
        // Sets the starting colour; bind after any setInverted call, because the built line fixes
        // its colour in a span.
        setInverted(false)
    }

    fun setInverted(inverted: Boolean) {
        this.inverted = inverted
        textView.setTextColor(if (inverted) Color.WHITE else Color.DKGRAY)
    }

    fun bindItemAttribution(section: Section, item: FeedItem): FeedItem? {
        textView.text = SectionAvatars.buildAttribution(context, section, item, textView.currentTextColor, true, true, false)
        return item
    }

    fun bindStatus(section: Section, item: FeedItem): FeedItem? {
        // Shows only the author name, or the source domain when there is none, with no span colour
        // applied.
        textView.text = SectionAvatars.getAuthorName(item)
        return item
    }
}

/** A small badge on a list row telling where its item comes from. */
class AttributionBadgeView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : AppCompatImageView(context, attrs) {
    enum class Attribution { NONE, TWEET }

    fun setAttribution(attribution: Attribution) {
        when (attribution) {
            Attribution.TWEET -> {
                setImageResource(R.drawable.attribution_badge_tweet)
                visibility = VISIBLE
            }
            Attribution.NONE -> {
                // NONE clears the image as well as hiding the view, so no old badge remains if the
                // view is shown again.
                setImageDrawable(null)
                visibility = GONE
            }
        }
    }
}
