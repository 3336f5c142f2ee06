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
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.disposables.Disposable
import io.reactivex.rxjava3.schedulers.Schedulers

/**
 * A search field over the server's sections: each letter typed asks the server for the sections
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
    private var searches: Disposable? = null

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
        val padding = (context.resources.displayMetrics.density * 12).toInt()
        searches?.dispose()
        searches = FlipboardManager.instance.flapClient.api.searchSectionsWithMore(query.trim(), null)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ found ->
                results.removeAllViews()
                found.results.filter { !topicsOnly || it.feedType == "topic" }.forEach { link ->
                    val section = FlipboardManager.instance.user.findOrCreateSection(link.remoteid, link.feedType, link.title, link.service, null, false)
                    val row = TextView(context)
                    row.text = link.title
                    row.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
                    row.setPadding(padding, padding, padding, padding)
                    row.setOnClickListener { onSectionSelected(section) }
                    results.addView(row)
                }
            }, { results.removeAllViews() })
    }
}
