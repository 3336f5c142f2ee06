/*
 * Builds one TextView tab per link inside a single LinearLayout in the scroll view and rebuilds
 * every tab on each setSubsections call. Selection and underline are decided while the tabs are
 * built, so changing the selected id or the underline setting shows only after the next
 * setSubsections.
 */
package flipboard.space

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.util.TypedValue
import android.view.View
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.TextView
import com.flipboard.data.models.ValidSectionLink

/** A scrolling row of a topic space's subsections; the selected one is bold (and underlined). */
class TopicSpaceSubsectionsBar(context: Context) : HorizontalScrollView(context) {
    private val row = LinearLayout(context)
    /**
     * Read only while tabs are built, so set it before calling setSubsections.
     */
    private var showUnderline = true

    init {
        isHorizontalScrollBarEnabled = false
        addView(row)
    }

    fun setSubsectionBarVisible(visible: Boolean) {
        // GONE rather than INVISIBLE, so the hidden bar takes no space in the layout.
        visibility = if (visible) View.VISIBLE else View.GONE
    }

    fun setShowUnderline(show: Boolean) {
        showUnderline = show
    }

    /**
     * Shows the subsections. The one whose remote id is the data's selected id (or [remoteId] when
     * the data names none) is highlighted; tapping another calls [onSelected].
     */
    fun setSubsections(links: List<ValidSectionLink>, remoteId: String?, data: SubsectionBarModels.SubsectionBarData?, onSelected: (ValidSectionLink) -> Unit) {
        // Drops the previous tabs, so repeated calls replace them rather than adding to them.
        row.removeAllViews()
        // Example: data naming "b" wins over remoteId "a"; with no data, or a null selected id,
        // remoteId is used.
        val selectedId = data?.selectedSubsectionId ?: remoteId
        // 12 dp in pixels, truncated: at density 2.75 this is 33 px.
        val padding = (resources.displayMetrics.density * 12).toInt()
        for (link in links) {
            val tab = TextView(context)
            tab.text = link.title
            tab.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15f)
            tab.setPadding(padding, padding, padding, padding)
            val selected = link.remoteId == selectedId
            tab.setTypeface(null, if (selected) Typeface.BOLD else Typeface.NORMAL)
            tab.setTextColor(if (selected) Color.BLACK else Color.GRAY)
            // Adds the flag to the existing paint flags rather than replacing them.
            if (selected && showUnderline) tab.paintFlags = tab.paintFlags or android.graphics.Paint.UNDERLINE_TEXT_FLAG
            tab.setOnClickListener { onSelected(link) }
            row.addView(tab)
        }
    }
}
