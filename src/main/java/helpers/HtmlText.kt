/*
 * Parses server text as HTML in legacy mode, so entities and tags become plain and styled text.
 */
package helpers

import android.text.Html

/** Turns server text that may hold HTML (entities, tags) into displayable text. */
object HtmlText {
    @JvmStatic
    fun format(text: String): CharSequence = Html.fromHtml(text, Html.FROM_HTML_MODE_LEGACY)
}
