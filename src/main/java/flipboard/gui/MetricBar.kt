package flipboard.gui

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.TextView
import flipboard.gui.section.SectionAvatars
import flipboard.model.Metric

/** A row of metrics ("12 followers", "3 magazines"), each one formatted for the user. */
class MetricBar @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : LinearLayout(context, attrs) {
    private var unselectedTextColor = Color.GRAY
    private val selectedTextColor = TextView(context).currentTextColor

    init {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
    }

    fun setUnselectedTextColor(color: Int) {
        unselectedTextColor = color
        for (i in 0 until childCount) (getChildAt(i) as TextView).let { if (!it.isSelected) it.setTextColor(color) }
    }

    /** Replaces the shown metrics; the ones [isSelected] accepts are highlighted. */
    fun updateMetrics(metrics: List<Metric>, isSelected: (Metric) -> Boolean) {
        removeAllViews()
        for (metric in metrics) {
            val text = SectionAvatars.formatMetric(context, metric) ?: continue
            val view = TextView(context)
            view.text = text
            view.isSelected = isSelected(metric)
            view.setTextColor(if (view.isSelected) selectedTextColor else unselectedTextColor)
            val lp = LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)
            lp.marginEnd = (resources.displayMetrics.density * 16).toInt()
            addView(view, lp)
        }
    }

}
