/*
 * Horizontal LinearLayout of TextViews, one per metric, built either by setMetrics or by
 * updateMetrics. setMetrics gives each view an equal share of the width, labels it from a
 * metric_<type> string and keys it by type in metricViews, so setMetric and setSelectedMetric can
 * reach it later. updateMetrics lays out preformatted text at natural width and keeps no keys.
 * Text colors switch between a selected and an unselected color.
 */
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
    /**
     * The default text color of a plain TextView under this context's theme, used for selected
     * metrics.
     */
    private val selectedTextColor = TextView(context).currentTextColor

    init {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
    }

    fun setUnselectedTextColor(color: Int) {
        unselectedTextColor = color
        // Only unselected views are recolored; every child is a TextView, because both builders
        // add nothing else.
        for (i in 0 until childCount) (getChildAt(i) as TextView).let { if (!it.isSelected) it.setTextColor(color) }
    }

    private val metricViews = LinkedHashMap<String, TextView>()
    private var selectable: (String) -> Boolean = { false }
    private var onMetricClick: ((String) -> Unit)? = null

    /** Shows [metrics] in this order, each one tappable and named by its type; [isSelectable] says which may show as selected. */
    fun setMetrics(metrics: List<Metric>, isSelectable: (String) -> Boolean) {
        selectable = isSelectable
        removeAllViews()
        metricViews.clear()
        for (metric in metrics) {
            val view = TextView(context)
            // For type follower this looks up metric_follower; a missing resource gives 0, and the
            // raw type is then used as the label.
            val name = resources.getIdentifier("metric_" + metric.type, "string", context.packageName)
            view.contentDescription = if (name != 0) context.getString(name) else metric.type
            view.setTextColor(unselectedTextColor)
            view.setOnClickListener { onMetricClick?.invoke(metric.type) }
            // Width 0 with weight 1f splits the row equally among the metrics.
            addView(view, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
            metricViews[metric.type] = view
            setMetric(metric, false)
        }
    }

    fun setMetric(metric: Metric, animated: Boolean) {
        val view = metricViews[metric.type] ?: return
        // The text is the value, or raw when the value is null, followed by the label: value 12
        // with label followers shows "12 followers". Types not given to setMetrics are ignored.
        view.text = "${metric.value ?: metric.raw} ${view.contentDescription}"
    }

    fun updateMetric(metric: Metric) = setMetric(metric, false)

    fun setMetricCount(type: String, count: Int) = setMetric(Metric(type, count), false)

    fun setMetricValue(type: String, value: Int, animated: Boolean) = setMetric(Metric(type, value), animated)

    fun setOnMetricClickListener(listener: (String) -> Unit) {
        onMetricClick = listener
    }

    fun setSelectedMetric(type: String) = metricViews.forEach { (metricType, view) ->
        view.isSelected = metricType == type && selectable(metricType)
        view.setTextColor(if (view.isSelected) selectedTextColor else unselectedTextColor)
    }

    /** Replaces the shown metrics; the ones [isSelected] accepts are highlighted. */
    fun updateMetrics(metrics: List<Metric>, isSelected: (Metric) -> Boolean) {
        removeAllViews()
        for (metric in metrics) {
            // Metrics the formatter returns null for get no view.
            val text = SectionAvatars.formatMetric(context, metric) ?: continue
            val view = TextView(context)
            view.text = text
            view.isSelected = isSelected(metric)
            view.setTextColor(if (view.isSelected) selectedTextColor else unselectedTextColor)
            val lp = LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)
            // A 16dp end margin in pixels: at density 2.0 that is 32.
            lp.marginEnd = (resources.displayMetrics.density * 16).toInt()
            addView(view, lp)
        }
    }

}
