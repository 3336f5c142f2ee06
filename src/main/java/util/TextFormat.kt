/*
 * Formats counts compactly for action-button labels.
 */
package util

import java.util.Locale

/** Short text forms of numbers for small labels. */
object TextFormat {
    /**
     * A count as shown under an action button: as is below 1000, else with one decimal (dropped
     * when zero) and K, M or B, e.g. 999, 1.2K, 15K, 3M.
     */
    @JvmStatic
    fun formatCount(count: Int): String {
        if (count < 1000) return count.toString()
        // E.g. 1234 gives 1.234 and "K", 15678 gives 15.678 and "K", and 2500000 gives 2.5 and
        // "M".
        val (value, suffix) = when {
            count < 1_000_000 -> count / 1_000.0 to "K"
            count < 1_000_000_000 -> count / 1_000_000.0 to "M"
            else -> count / 1_000_000_000.0 to "B"
        }
        // Rounded down, so a label never shows more than the count.
        val shown = if (value < 10) String.format(Locale.US, "%.1f", Math.floor(value * 10) / 10)
        else Math.floor(value).toLong().toString()
        return shown.removeSuffix(".0") + suffix
    }
}
