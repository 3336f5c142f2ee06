/*
 * Builds a card from an image area and a column of four text views, all made in code, and fills
 * them from a feed item when bind calls show. Subclasses override show, call super first, then set
 * their label or extra parts; they can swap the image area with replaceImageArea or switch full
 * bleed. The page click listener is copied onto every sub-item entry from showSubItems, so each
 * entry opens its own tagged item.
 */
package flipboard.gui.section.item

import android.content.Context
import android.util.AttributeSet
import android.util.TypedValue
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import flipboard.gui.FLMediaView
import flipboard.model.FeedItem
import flipboard.service.Section
import flipboard.util.ImageLoader
import res.ColorRes
import res.DimenRes
import res.IdRes

/**
 * A plain item card: an image area (the item's image, loaded from its URL), then a label,
 * the title, the source and the excerpt. The item views of a section page build on it.
 *
 * Created in code it is a vertical column. Inflated, it keeps the layout's orientation; in a
 * horizontal layout the image area sits beside the texts. A layout child with the id
 * itemContainer takes the place of the image area.
 */
open class ItemCardView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : LinearLayout(context, attrs), FeedItemView2 {
    /**
     * Last item bound; subclasses re-show it after a flag changes.
     */
    protected var feedItem: FeedItem? = null
    protected var section: Section? = null
    /**
     * A var because onFinishInflate and replaceImageArea put another view in its place.
     */
    protected var imageArea: View = FLMediaView(context)
    protected val textColumn = LinearLayout(context)
    protected val labelView = TextView(context)
    protected val titleView = TextView(context)
    protected val sourceView = TextView(context)
    protected val excerptView = TextView(context)

    /** The page's click listener; sub-item rows get it too, each tagged with its own item. */
    protected var pageClickListener: OnClickListener? = null
    private val subItemViews = mutableListOf<View>()
    private var invertedColors = false
    private var fullBleed = false
    /**
     * Base spacing: the card's padding, and the source of the smaller text and entry gaps.
     */
    private val padding = resources.getDimensionPixelSize(DimenRes.item_card_padding)

    init {
        // Only a card built in code is forced vertical; an inflated one keeps the orientation its
        // attributes set.
        if (attrs == null) {
            orientation = VERTICAL
        }
        val horizontal = orientation == HORIZONTAL
        imageArea.setBackgroundColor(ContextCompat.getColor(context, ColorRes.item_card_image_placeholder))
        // Horizontal: image and text each take half the width (width 0, weight 1). Vertical: the
        // image takes the height left after the wrapped texts.
        addView(imageArea, if (horizontal) LayoutParams(0, LayoutParams.MATCH_PARENT, 1f) else LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f))
        textColumn.orientation = VERTICAL
        labelView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11f)
        labelView.isAllCaps = true
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20f)
        titleView.maxLines = 4
        sourceView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13f)
        excerptView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15f)
        excerptView.maxLines = 6
        for (text in listOf(labelView, titleView, sourceView, excerptView)) {
            // Texts start hidden until show fills them; a padding of 48 px gives each a 16 px top
            // gap.
            text.visibility = GONE
            text.setPadding(0, padding / 3, 0, 0)
            textColumn.addView(text, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        }
        addView(textColumn, if (horizontal) LayoutParams(0, LayoutParams.MATCH_PARENT, 1f) else LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        setPadding(padding, padding, padding, padding)
        applyColors()
    }

    override fun onFinishInflate() {
        super.onFinishInflate()
        // Without an itemContainer child the built-in image area stays.
        val container = findViewById<View>(IdRes.itemContainer) ?: return
        // The layout's container becomes the image area, in the image area's place.
        val params = imageArea.layoutParams
        removeView(imageArea)
        // The container leaves its layout spot first, since a view that has a parent cannot be
        // added again.
        removeView(container)
        // Index 0 and the old params put it where init placed the image area.
        addView(container, 0, params)
        imageArea = container
    }

    override fun getView(): View = this

    override fun getItem(): FeedItem? = feedItem

    override fun isFullBleed(): Boolean = fullBleed

    /**
     * A null item leaves the card as it was. The card keeps a tag set by its creator (e.g. the
     * referred item); otherwise the item becomes the tag, so a tap opens it.
     */
    override fun bind(parentSection: Section?, section: Section?, item: FeedItem?) {
        if (item == null) {
            return
        }
        this.section = section
        feedItem = item
        if (tag == null) {
            tag = item
        }
        show(item)
    }

    /** Fills the card from [item]; subclasses add their own parts. */
    protected open fun show(item: FeedItem) {
        setTextOrGone(titleView, item.strippedTitle)
        setTextOrGone(sourceView, item.authorDisplayName)
        setTextOrGone(excerptView, item.strippedExcerptText)
        // With no available image the image area is hidden.
        imageArea.visibility = if (item.availableImage != null) VISIBLE else GONE
        (imageArea as? ImageView)?.let { ImageLoader.with(context).load(item.availableImage).into(it) }
    }

    /** Puts [view] in the image area's place; it becomes the image area. */
    protected fun replaceImageArea(view: View) {
        // The new view takes the old one's index and layout params, so order and weight stay the
        // same.
        val index = indexOfChild(imageArea)
        val params = imageArea.layoutParams
        removeView(imageArea)
        addView(view, index, params)
        imageArea = view
    }

    /** Light text for dark backgrounds when true. */
    fun setInverted(inverted: Boolean) {
        invertedColors = inverted
        // Recolors at once; sub-item entries made earlier keep their old color.
        applyColors()
    }

    /** Full bleed: the card drops its padding and draws edge to edge. */
    protected fun applyFullBleed(fullBleed: Boolean) {
        this.fullBleed = fullBleed
        // Full bleed moves padding from the card to the text column's sides and bottom; a padding
        // of 48 gives the card 0, and the text column 48 left, right and bottom and 0 on top.
        val p = if (fullBleed) 0 else padding
        setPadding(p, p, p, p)
        textColumn.setPadding(if (fullBleed) padding else 0, 0, if (fullBleed) padding else 0, if (fullBleed) padding else 0)
    }

    protected fun setLabel(label: CharSequence?) {
        setTextOrGone(labelView, label)
    }

    protected fun setTextOrGone(textView: TextView, text: CharSequence?) {
        textView.text = text
        // Null or empty text hides the view, so an item without a title leaves no gap.
        textView.visibility = if (text.isNullOrEmpty()) GONE else VISIBLE
    }

    override fun setOnClickListener(l: OnClickListener?) {
        super.setOnClickListener(l)
        // Stored so entries made by later showSubItems calls get it too; existing entries get it
        // now.
        pageClickListener = l
        subItemViews.forEach { it.setOnClickListener(l) }
    }

    /**
     * Fills [container] with one entry per sub-item (at most [max]): its title, tagged with the
     * sub-item so that a tap opens that one. As tiles they get a fixed width and an image area
     * of their own.
     */
    protected fun showSubItems(container: android.view.ViewGroup, items: List<FeedItem>?, max: Int, asTiles: Boolean): List<FeedItem> {
        // Forgets only this container's entries, so entries in other containers still follow
        // listener changes.
        subItemViews.removeAll { it.parent === container }
        container.removeAllViews()
        // A null list counts as empty; 5 sub-items with a max of 3 show the first 3.
        val shown = items.orEmpty().take(max)
        val tileWidth = resources.getDimensionPixelSize(DimenRes.item_card_tile_width)
        for (sub in shown) {
            val entry = TextView(context)
            // Falls back to the raw title when there is no stripped one.
            entry.text = sub.strippedTitle ?: sub.title
            entry.setTextSize(TypedValue.COMPLEX_UNIT_SP, if (asTiles) 14f else 16f)
            // Copies the title's current color, so entries match only the colors set before this
            // call.
            entry.setTextColor(titleView.currentTextColor)
            entry.setPadding(padding / 2, padding / 2, padding / 2, padding / 2)
            entry.tag = sub
            entry.setOnClickListener(pageClickListener)
            if (asTiles) {
                entry.maxLines = 3
                entry.setBackgroundColor(ContextCompat.getColor(context, ColorRes.item_card_image_placeholder))
                // Tiles are tileWidth squares, spaced by half the padding at their end and bottom.
                container.addView(entry, MarginLayoutParams(tileWidth, tileWidth).apply { marginEnd = padding / 2; bottomMargin = padding / 2 })
            } else {
                entry.maxLines = 2
                container.addView(entry, MarginLayoutParams(MarginLayoutParams.MATCH_PARENT, MarginLayoutParams.WRAP_CONTENT))
            }
            subItemViews.add(entry)
        }
        // Returns the items actually shown, at most max of them.
        return shown
    }

    private fun applyColors() {
        val primary = ContextCompat.getColor(context, if (invertedColors) ColorRes.item_card_text_inverted else ColorRes.item_card_text)
        // Inverted colors use one light color for both primary and secondary text; the label color
        // never changes.
        val secondary = ContextCompat.getColor(context, if (invertedColors) ColorRes.item_card_text_inverted else ColorRes.item_card_text_secondary)
        titleView.setTextColor(primary)
        excerptView.setTextColor(primary)
        labelView.setTextColor(ContextCompat.getColor(context, ColorRes.item_card_label))
        sourceView.setTextColor(secondary)
    }
}
