package datetime

import android.content.Context
import android.text.format.DateUtils

/** How long ago [timestamp] (seconds) was, as "5 minutes ago"; [abbreviated] shortens the units. */
fun timeAgo(timestamp: Long, context: Context, abbreviated: Boolean): String =
    DateUtils.getRelativeTimeSpanString(timestamp * 1000, System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS,
        if (abbreviated) DateUtils.FORMAT_ABBREV_RELATIVE else 0).toString()
