/*
 * A section search built from plain views: a single-line field above a scrolling list of results.
 * Every text change starts a new server search and disposes the previous one, so only the latest
 * query's answer is drawn. Each answer's results array is decoded into section links. The links
 * are filtered, turned into the user's sections, and drawn as tappable rows. A failed search
 * clears the list.
 */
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
import com.flipboard.networking.flap.response.SectionLink
import flipboard.app.R
import flipboard.service.FlipboardManager
import flipboard.service.Section
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.disposables.Disposable
import io.reactivex.rxjava3.schedulers.Schedulers
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.decodeFromJsonElement
import kotlinx.serialization.json.jsonObject

/**
 * A search field over the server's sections: each letter typed asks the server for the sections
 * whose title contains the text; tapping one calls [onSectionSelected].
 */
/** Section links are decoded from the search's answer as they come, with keys this app does not read ignored. */
private val json = Json { ignoreUnknownKeys = true }

class SectionSearchView(
    private val context: Context,
    initialQuery: String?,
    private val topicsOnly: Boolean,
    private val onSectionSelected: (Section) -> Unit
) {
    private val results = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
    private val field = EditText(context)
    /**
     * The one search in flight, replaced on each query.
     */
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
        // The watcher is attached before the initial text is set, so that text goes through the
        // same search path as typing.
        field.setText(initialQuery ?: "")
        search(initialQuery ?: "")
    }

    private fun search(query: String) {
        val padding = (context.resources.displayMetrics.density * 12).toInt()
        // Disposing the previous search stops a slower, earlier answer from overwriting the list
        // for a newer query.
        searches?.dispose()
        // The query is trimmed, so a query of only spaces searches the empty string. A body
        // without a results key decodes as an empty list, and a body that fails to decode goes to
        // the error branch.
        searches = FlipboardManager.instance.flapClient.api.searchSectionsMedium(query.trim(), null)
            .map { body -> json.decodeFromJsonElement<List<SectionLink>>(json.parseToJsonElement(body.string()).jsonObject["results"] ?: JsonArray(emptyList())) }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ found ->
                results.removeAllViews()
                // Links without a remoteId are skipped, and with topicsOnly only feedType topic is
                // kept. For example, an answer with one topic and one other link shows a single
                // row when topicsOnly is set. The image passed on is imageURL, or else the nested
                // image's url.
                found.filter { it.remoteId != null && (!topicsOnly || it.feedType == "topic") }.forEach { link ->
                    val section = FlipboardManager.instance.user.findOrCreateSection(link.remoteId, link.feedType, link.title, link.service, link.imageURL ?: link.image?.url, false)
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
