/*
 * Turns a server colour string into an ARGB int, adding a missing "#" so that "ff8800" parses like
 * "#ff8800"; blank, null or unparseable input gives transparent.
 */
package ui

import android.graphics.Color

object ColorUtil {
    /** A server color such as "#ff8800", "ff8800" or "#80ff8800"; transparent when absent or malformed. */
    fun parseColor(color: String?): Int {
        if (color.isNullOrBlank()) return Color.TRANSPARENT
        val value = color.trim().let { if (it.startsWith("#")) it else "#$it" }
        return try {
            Color.parseColor(value)
        } catch (e: IllegalArgumentException) {
            Color.TRANSPARENT
        }
    }
}
