/*
 * Formatting helpers. formatString fills format strings in the device's default locale, which
 * decides the digits and separators used for numbers. parseHtml reads HTML in legacy mode.
 */
package extensions

import android.text.Spanned
import androidx.core.text.HtmlCompat
import java.util.Locale

/**
 * Fills a server or resource format ("%s", "%1\$s", "%d") with [args]. A null argument becomes an
 * empty string rather than "null".
 */
fun formatString(format: String, vararg args: Any?): String =
    String.format(Locale.getDefault(), format, *args.map { it ?: "" }.toTypedArray())

object FormatUtils {
    // Forwards to formatString, so null arguments print as empty.
    fun format(format: String, vararg args: Any?): String = formatString(format, *args)
}

object TextUtils {
    /** Turns the HTML of a server or resource string (<b>, &amp;, ...) into styled text. */
    fun parseHtml(html: String): Spanned = HtmlCompat.fromHtml(html, HtmlCompat.FROM_HTML_MODE_LEGACY)
}
