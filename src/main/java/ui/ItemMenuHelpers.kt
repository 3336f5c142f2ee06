/*
 * Helpers for item menus. LinkText turns section links into tappable, coloured spans. ItemPolicy
 * and ItemTitles answer questions about an item. LifecycleUtils ends a stream through a lifecycle
 * observer that is removed when the stream is disposed.
 */
package ui

import android.text.SpannableString
import android.text.Spanned
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.view.View
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import com.flipboard.data.models.ValidSectionLink
import flipboard.activities.FlipboardActivity
import flipboard.model.FeedItem
import flipboard.service.Section
import helpers.HtmlText
import io.reactivex.rxjava3.core.Observable

/** Texts that name sections, with each name a tappable link. */
object LinkText {
    /** Colours each link's referring text (or title) in [text] and makes it open the link through [onClick]. */
    fun linkify(text: String, links: List<ValidSectionLink>?, color: Int, style: Any?, underline: Boolean,
                onClick: (ValidSectionLink) -> Unit): CharSequence {
        val spannable = SpannableString(text)
        links.orEmpty().forEach { link ->
            val name = link.referringText ?: link.title ?: return@forEach
            // Only the first occurrence is linked, e.g. "Saved to News" with the title "News" gets
            // a span from 9 to 13; a name not found in the text adds nothing.
            val start = text.indexOf(name)
            if (start < 0) return@forEach
            spannable.setSpan(object : ClickableSpan() {
                override fun onClick(widget: View) = onClick(link)
            }, start, start + name.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            spannable.setSpan(ForegroundColorSpan(color), start, start + name.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        return spannable
    }

    /**
     * A null title is formatted as an empty string.
     */
    fun formatTitle(title: String?): CharSequence = HtmlText.format(title ?: "")
}

/** Which items offer the overflow menu's item action: those that are an action, such as a promoted one, with a link. */
object ItemPolicy {
    /**
     * Both conditions must hold, so a promoted action without a source URL is not offered.
     */
    fun isAvailable(item: FeedItem): Boolean = item.isPromotedAction && item.sourceURL != null
}

object ItemTitles {
    /** The item as this section carries it (its entry, with any caption), or null when the section doesn't hold it. */
    fun findCommentary(section: Section, item: FeedItem): FeedItem? = section.findItemById(item.id)
}

object LifecycleUtils {
    /** The same stream, ended when the activity is destroyed. */
    fun <T : Any> bindToLifecycle(observable: Observable<T>, activity: FlipboardActivity): Observable<T> =
        observable.takeUntil(Observable.create<Unit> { emitter ->
            val observer = LifecycleEventObserver { _, event -> if (event == Lifecycle.Event.ON_DESTROY) emitter.onNext(Unit) }
            activity.lifecycle.addObserver(observer)
            // Runs when takeUntil disposes this inner stream, whether on destroy or on an earlier
            // end of the outer stream, so the observer does not outlive it.
            emitter.setCancellable { activity.lifecycle.removeObserver(observer) }
        })
}
