/*
 * Feeds a horizontal RecyclerView with magazine cards built in code. onCreateViewHolder builds
 * each card and keeps its title and curator views in the holder, so onBindViewHolder only sets
 * text and the tag for the item at a position. The list is read by position and its size is the
 * item count, so it must not change without the adapter being notified.
 */
package flipboard.gui.section.item

import android.util.TypedValue
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import flipboard.model.FeedItem
import flipboard.service.Section
import res.ColorRes
import res.DimenRes

/**
 * The cards of the "similar magazines" carousel of [section]: one per magazine item, with a
 * cover placeholder, the magazine's title and its curator. Each card is tagged with its item.
 */
class MagazineCarouselAdapter(
    section: Section,
    private val items: List<FeedItem>,
) : RecyclerView.Adapter<MagazineCarouselAdapter.MagazineCardHolder>() {

    /**
     * Holds the title and curator views so that binding never has to search the card for them.
     */
    class MagazineCardHolder(val card: LinearLayout, val title: TextView, val curator: TextView) : RecyclerView.ViewHolder(card)

    override fun getItemCount(): Int = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MagazineCardHolder {
        val context = parent.context
        val width = context.resources.getDimensionPixelSize(DimenRes.item_card_tile_width)
        val padding = context.resources.getDimensionPixelSize(DimenRes.item_card_padding)
        val card = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(padding / 2, padding / 2, padding / 2, padding / 2)
            // Half the padding on each side, with a card width of tile width plus padding, leaves
            // exactly the tile width inside. For example, a 100 px tile with 16 px padding gives a
            // 116 px card with 8 px on each side.
            layoutParams = RecyclerView.LayoutParams(width + padding, ViewGroup.LayoutParams.WRAP_CONTENT)
        }
        val cover = TextView(context).apply {
            setBackgroundColor(ContextCompat.getColor(context, ColorRes.item_card_image_placeholder))
        }
        // The cover is a square of the tile width, filled with the placeholder color and given no
        // text.
        card.addView(cover, LinearLayout.LayoutParams(width, width))
        val title = TextView(context).apply {
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 15f)
            maxLines = 2
            setTextColor(ContextCompat.getColor(context, ColorRes.item_card_text))
        }
        val curator = TextView(context).apply {
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 13f)
            setTextColor(ContextCompat.getColor(context, ColorRes.item_card_text_secondary))
        }
        card.addView(title)
        card.addView(curator)
        return MagazineCardHolder(card, title, curator)
    }

    override fun onBindViewHolder(holder: MagazineCardHolder, position: Int) {
        val item = items[position]
        // The tag is set on every bind, since a recycled holder would otherwise keep the previous
        // magazine.
        holder.card.tag = item
        // The stripped title wins; the raw title is used only when the stripped title is null.
        holder.title.text = item.strippedTitle ?: item.title
        holder.curator.text = item.authorDisplayName
    }
}
