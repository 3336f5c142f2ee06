/*
 * Builds a topic picker from plain views: a search row, a scrolling list of check boxes for the
 * user's topic sections, and a Next button. Each box is kept in a map under its section, so Next
 * can read the current check states. A box starts checked when selectedCheck holds for its topic,
 * and only newly checked topics are handed on.
 */
package picker

import android.util.TypedValue
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import flipboard.activities.FlipboardActivity
import flipboard.app.R
import flipboard.service.FlipboardManager
import flipboard.service.Section

/**
 * A checklist of the user's topics. Topics for which [selectedCheck] holds are checked at the
 * start; Next hands the checked ones to [onNext]; the search row hands over to [onSearch], which
 * offers topics beyond the user's own.
 */
class TopicPicker(
    private val activity: FlipboardActivity,
    private val onNext: (List<Section>) -> Unit,
    private val selectedCheck: Section.() -> Boolean,
    private val onSearch: (View) -> Unit
) {
    fun createView(): View {
        // 16dp in pixels. For example, at density 2.0 this is 32px, and half of it (16px) pads
        // each box at top and bottom.
        val padding = (activity.resources.displayMetrics.density * 16).toInt()
        val list = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }
        // Insertion-ordered, so the list given to onNext keeps the on-screen order.
        val checked = linkedMapOf<Section, CheckBox>()
        FlipboardManager.instance.user.sections.filter { it.isTopic() }.forEach { topic ->
            val box = CheckBox(activity)
            box.text = topic.title
            box.isChecked = topic.selectedCheck()
            box.setPadding(padding, padding / 2, padding, padding / 2)
            checked[topic] = box
            list.addView(box)
        }
        val root = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }
        val search = TextView(activity).apply {
            setText(R.string.topic_picker_search)
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
            setPadding(padding, padding, padding, padding)
        }
        // onSearch receives the whole root view, not the search row.
        search.setOnClickListener { onSearch(root) }
        val next = Button(activity).apply { setText(R.string.topic_picker_next) }
        next.setOnClickListener {
            // Only topics that are checked now and for which selectedCheck did not already hold
            // are passed on. Unchecking a preselected topic is not reported, and when nothing new
            // is checked Next does nothing.
            val selected = checked.filter { (topic, box) -> box.isChecked && !topic.selectedCheck() }.keys.toList()
            if (selected.isNotEmpty()) onNext(selected)
        }
        root.addView(search)
        // Zero height with weight 1 makes the list fill the space between the search row and Next.
        root.addView(ScrollView(activity).apply { addView(list) }, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))
        root.addView(next)
        return root
    }
}
