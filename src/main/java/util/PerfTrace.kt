/*
 * Logs named start marks at verbose level. Each start time is stored in a map shared across
 * threads, which is why start is synchronized. The time is recorded even when logging is off; e.g.
 * starting "feed" at 1000 and again at 1250 logs 250 ms.
 */
package util

import android.os.SystemClock
import android.util.Log

/** Marks the start of traced work in the log, with the time since the previous start of the same name. */
object PerfTrace {
    private val lastStarts = HashMap<String, Long>()

    @Synchronized
    fun start(name: String) {
        val now = SystemClock.elapsedRealtime()
        val previous = lastStarts.put(name, now)
        if (Log.isLoggable(TAG, Log.VERBOSE)) {
            Log.v(TAG, if (previous == null) "start $name" else "start $name (${now - previous} ms after the previous one)")
        }
    }

    private const val TAG = "PerfTrace"
}
