/*
 * Offers static Kotlin entry points that the Java SectionPage calls for section properties,
 * item-view binding, template geometry and the subsection bar. Most of them pass straight through
 * to the model. areaRects turns a template's areas into fractional rectangles, which
 * SectionPage.itemFrames scales to pixels. subsectionBar builds the bar only when there are links
 * to show.
 */
package flipboard.gui.section

import android.content.Context
import android.view.View
import com.flipboard.data.models.ValidSectionLink
import flipboard.gui.section.item.FeedItemView2
import flipboard.model.FeedItem
import flipboard.model.SectionPageTemplate
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.space.SubsectionBarModels.SubsectionBarData
import flipboard.space.TopicSpaceSubsectionsBar

/**
 * The model look-ups SectionPage (Java) needs, kept in Kotlin so they read the model classes the
 * way the rest of the app does.
 */
object SectionPageHelper {
    @JvmStatic
    fun title(section: Section): String? = section.title

    @JvmStatic
    fun isFollowing(section: Section): Boolean = FlipboardManager.instance.user.sections.contains(section)

    @JvmStatic
    fun isCommunity(section: Section): Boolean = section.isCommunity

    @JvmStatic
    fun isNumbered(section: Section): Boolean = section.layoutOptions.numbered

    @JvmStatic
    fun itemView(holder: FeedItemView2): View = holder.view

    @JvmStatic
    fun bind(holder: FeedItemView2, parentSection: Section?, section: Section, item: FeedItem?) {
        holder.bind(parentSection, section, item)
    }

    /**
     * The rectangle of each of the first [count] areas as fractions of the page: x, y, width,
     * height. Templates give y, width and height; x is where the areas earlier in the list that
     * share rows with this one end, so rows fill from the left.
     */
    @JvmStatic
    fun areaRects(template: SectionPageTemplate, count: Int, isPortrait: Boolean): Array<FloatArray> {
        val areas = template.getAreas(isPortrait)
        val rects = ArrayList<FloatArray>()
        // Only as many areas as requested are returned, never more than the template has.
        for (i in 0 until minOf(count, areas.size)) {
            val area = areas[i]
            val y = area.getY(isPortrait)
            val h = area.getHeight(isPortrait)
            val w = area.getWidth(isPortrait)
            var x = 0f
            for (r in rects) {
                // Two areas share rows when their vertical spans overlap by more than 0.001. Spans
                // that only touch do not count.
                val overlapsRows = r[1] < y + h - 0.001f && y < r[1] + r[3] - 0.001f
                // Example: A (y 0, w 0.5, h 1) gets x 0, and B (y 0, w 0.5, h 0.5) overlaps A and
                // gets x 0.5. C (y 0.5, w 0.5, h 0.5) overlaps A but only touches B, so it also
                // gets x 0.5.
                if (overlapsRows) x = maxOf(x, r[0] + r[2])
            }
            // x is capped at 1−w so the area ends inside the page, and it is floored at 0 for
            // areas wider than the page.
            rects.add(floatArrayOf(minOf(x, 1f - w).coerceAtLeast(0f), y, w, h))
        }
        return rects.toTypedArray()
    }

    /** The bar of subsections under the header, or null when there are none. */
    @JvmStatic
    fun subsectionBar(context: Context, section: Section, links: List<ValidSectionLink>?, barData: SubsectionBarData?,
                      onSelected: ((ValidSectionLink) -> Unit)?): View? {
        // A null or empty list gives no bar, and the header then keeps just toolbar and separator.
        if (links.isNullOrEmpty()) return null
        val bar = TopicSpaceSubsectionsBar(context)
        bar.setSubsectionBarVisible(true)
        // With a null callback, a selection in the bar does nothing.
        bar.setSubsections(links, section.remoteId, barData) { link -> onSelected?.invoke(link) }
        return bar
    }
}
