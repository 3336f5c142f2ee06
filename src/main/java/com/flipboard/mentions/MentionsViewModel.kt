/*
 * Tracks mentions while a comment is typed. onTextChanged stores the text and recomputes which
 * known mentions it still contains. onMentionQuery searches the server for the trailing "@word"
 * and records every result in found. onMentionQuery reads the stored text, so onTextChanged must
 * come first for each edit.
 */
package com.flipboard.mentions

import androidx.lifecycle.ViewModel
import flipboard.model.toValidSectionLink
import flipboard.service.FlipboardManager
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.disposables.CompositeDisposable
import io.reactivex.rxjava3.schedulers.Schedulers
import kotlinx.coroutines.flow.MutableStateFlow
import suggestions.MentionSuggestion

/**
 * Mentions in the comment being written: the sections found for the "@word" typed last
 * ([mentionSuggestions], from the server's section search) and the picked ones still in the text
 * ([currentMentions]).
 */
class MentionsViewModel : ViewModel() {
    private val disposables = CompositeDisposable()
    /**
     * Every suggestion seen so far, keyed by section id, so a picked mention is still recognised
     * after newer search results replace the list.
     */
    private val found = LinkedHashMap<String, MentionSuggestion>()
    private var text = ""
    val mentionSuggestions = MutableStateFlow<List<MentionSuggestion>>(emptyList())
    val currentMentions = MutableStateFlow<List<MentionSuggestion>>(emptyList())

    fun onTextChanged(text: String) {
        this.text = text
        // A space is added on both sides, so "@Tech" matches at the end of the text but not inside
        // "@Technology".
        currentMentions.value = found.values.filter { "${it.referringText} " in "$text " }
    }

    /** Searches for the "@word" at the end of the text while [typing] one, else clears the suggestions. */
    fun onMentionQuery(typing: Boolean) {
        // Example: the text "hi @fli" gives the query "fli", while "hi @" or "hi @fli " gives
        // none.
        val query = Regex("@(\\w+)$").find(text)?.groupValues?.get(1)
        if (!typing || query == null) {
            mentionSuggestions.value = emptyList()
            return
        }
        disposables.add(FlipboardManager.instance.flapClient.api.searchSectionsWithMore(query, null)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ result ->
                val suggestions = result.results.mapNotNull { it.toValidSectionLink()?.let(::MentionSuggestion) }
                suggestions.forEach { found[it.sectionId] = it }
                // When the text no longer ends with this query, its results are kept out of the
                // list but are still added to found.
                if (text.endsWith("@$query")) mentionSuggestions.value = suggestions
            }, { mentionSuggestions.value = emptyList() }))
    }

    override fun onCleared() = disposables.clear()
}
