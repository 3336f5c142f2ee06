/*
 * Resolves a theme colour attribute through the context extension of the same name.
 */
package util

import android.content.Context
import extensions.getThemeColor

object ViewUtils {
    /** A colour attribute of the context's theme, e.g. R.attr.overlayTextColor. */
    fun getThemeColor(context: Context, attr: Int): Int = context.getThemeColor(attr)
}
