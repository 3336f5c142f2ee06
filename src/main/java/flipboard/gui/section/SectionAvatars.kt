/*
 * Stateless helpers that turn items, sections and metrics into display text and placeholder
 * drawables. getAuthorName underlies both buildAttribution and the action bar's status line, so a
 * change to it shows in every attribution.
 */
package flipboard.gui.section

import android.content.Context
import android.text.SpannableString
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import flipboard.app.R
import flipboard.model.FeedItem
import flipboard.model.Image
import flipboard.model.Metric
import flipboard.service.Section
import section.cover.Contributor

/** Names, attribution lines and avatar helpers shared by the section's views. */
object SectionAvatars {
    /** A coloured circle of [sizePx], its colour picked by [name], standing for an avatar until (or unless) one loads. */
    fun createDefaultAvatar(context: Context, name: String?, sizePx: Int): android.graphics.drawable.Drawable =
        android.graphics.drawable.GradientDrawable().apply {
            shape = android.graphics.drawable.GradientDrawable.OVAL
            // The name's hash, masked to 0..65535 and taken modulo 360, is the hue, so one name
            // always gets the same colour, and all null names share one colour.
            setColor(android.graphics.Color.HSVToColor(floatArrayOf(((name ?: "").hashCode() and 0xffff) % 360f, 0.4f, 0.8f)))
            setSize(sizePx, sizePx)
        }

    /** "1.2K followers": the metric's formatted value (or raw count) and its type. */
    fun formatMetric(context: Context, metric: Metric): String? {
        // A formatted value wins; otherwise a positive raw count is used, and a raw count of 0 or
        // less gives null.
        val value = metric.value ?: metric.raw.takeIf { it > 0 }?.toString() ?: return null
        return context.getString(R.string.section_metric_format, value, metric.type)
    }

    /** The small avatar URL of an author image. */
    fun authorImageUrl(image: Image?, service: String?): String? = image?.smallURL ?: image?.smallestUrl ?: image?.url

    /** Who the item is by: its author link's title, else its source domain. */
    fun getAuthorName(item: FeedItem): String? = item.authorSectionLink?.title?.takeIf { it.isNotBlank() } ?: item.sourceDomain

    /**
     * The attribution line under an item, in [color]: the author, then (when different) the source
     * domain, joined by a dot. The flags choose which parts are shown and whether the section's own
     * name may repeat in it.
     */
    fun buildAttribution(context: Context, section: Section?, item: FeedItem, color: Int, showAuthor: Boolean,
                         showSource: Boolean, showSectionName: Boolean): CharSequence {
        // A LinkedHashSet keeps the author before the source and drops repeats, so when the author
        // falls back on the source domain, the domain shows once.
        val parts = LinkedHashSet<String>()
        if (showAuthor) getAuthorName(item)?.let { parts += it }
        if (showSource) item.sourceDomain?.let { parts += it }
        // Only a part exactly equal to the section title is removed.
        if (!showSectionName) section?.title?.let { parts -= it }
        val text = SpannableString(parts.joinToString(" \u2022 "))
        // The span covers the whole joined text, so the colour holds whatever the view's own text
        // colour is.
        text.setSpan(ForegroundColorSpan(color), 0, text.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        return text
    }

    /**
     * Who is credited on a section's cover: the magazine's contributors (owner first, as the server
     * lists them), or, while none are known, the author of the cover [item].
     */
    fun contributorsFor(section: Section, item: FeedItem?): List<Contributor> {
        val contributors = section.contributors.orEmpty().map { Contributor(it.authorDisplayName, it.authorImage) }
        // Known contributors win; with none, and no author name on the item, the list is empty.
        if (contributors.isNotEmpty() || item?.authorDisplayName == null) return contributors
        return listOf(Contributor(item.authorDisplayName, item.authorImage))
    }

    /** The first of the first [limit] items that has an image. */
    fun firstItem(items: List<FeedItem>?, limit: Int): FeedItem? = items?.take(limit)?.firstOrNull { it.availableImage != null }

    /** The text shown as an item's info line: its excerpt. */
    fun infoText(item: FeedItem): CharSequence? = item.strippedExcerptText?.takeIf { it.isNotBlank() }

    /** Up to [max] names joined by commas, with "and N more" for the rest. */
    fun joinNames(names: List<String?>, max: Int): CharSequence {
        val known = names.filterNotNull().filter { it.isNotBlank() }
        val shown = known.take(max.coerceAtLeast(1)).joinToString(", ")
        // A max below 1 counts as 1. Names [A, null, B, C] with max 2 give "A, B +1".
        val rest = known.size - max.coerceAtLeast(1)
        return if (rest > 0) "$shown +$rest" else shown
    }
}
