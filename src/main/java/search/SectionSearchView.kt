package search

import android.content.Context
import android.text.Editable
import android.text.TextWatcher
import android.util.TypedValue
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import flipboard.app.R
import flipboard.service.FlipboardManager
import flipboard.service.Section

/**
 * A search field over the user's sections: each letter typed narrows the list to the sections
 * whose title contains the text; tapping one calls [onSectionSelected].
 */
class SectionSearchView(
    private val context: Context,
    initialQuery: String?,
    private val topicsOnly: Boolean,
    private val onSectionSelected: (Section) -> Unit
) {
    private val results = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
    private val field = EditText(context)

    val view: View = LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
        field.setHint(R.string.search_sections_hint)
        field.setSingleLine()
        addView(field)
        addView(ScrollView(context).apply { addView(results) })
    }

    init {
        field.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) = search(s?.toString() ?: "")
        })
        field.setText(initialQuery ?: "")
        search(initialQuery ?: "")
    }

    private fun search(query: String) {
        results.removeAllViews()
        val padding = (context.resources.displayMetrics.density * 12).toInt()
        FlipboardManager.instance.user.sections
            .filter { !topicsOnly || it.isTopic() }
            .filter { query.isBlank() || (it.title ?: "").contains(query.trim(), ignoreCase = true) }
            .forEach { section ->
                val row = TextView(context)
                row.text = section.title
                row.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
                row.setPadding(padding, padding, padding, padding)
                row.setOnClickListener { onSectionSelected(section) }
                results.addView(row)
            }
    }
}
