/*
 * Formats a timestamp as text relative to now, first turning a seconds value into milliseconds;
 * minutes are the finest unit shown.
 */
package timeformat

import android.content.Context
import android.text.format.DateUtils

/**
 * A time ("5 minutes ago", "Yesterday", ...) relative to now. The receiver is a timestamp in
 * seconds, as the server sends them, or in milliseconds. abbreviated shortens the units.
 */
fun Long.toRelativeTimeString(context: Context, abbreviated: Boolean): String {
    // Values under 100 billion count as seconds, e.g. 1500 becomes 1500000 ms.
    val millis = if (this < 100_000_000_000L) this * 1000 else this
    val flags = if (abbreviated) DateUtils.FORMAT_ABBREV_RELATIVE else 0
    return DateUtils.getRelativeTimeSpanString(millis, System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS, flags).toString()
}
