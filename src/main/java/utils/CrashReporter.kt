/*
 * Each call writes one Crashlytics log line prefixed "non-fatal" and one logcat warning.
 */
package utils

import android.util.Log
import com.google.firebase.crashlytics.FirebaseCrashlytics

/** Reports non-fatal errors: the crash log keeps the message, logcat gets the stack trace. */
object CrashReporter {
    private const val TAG = "flipboard"

    fun report(throwable: Throwable, message: String? = null) {
        // Without a message the line is just throwable.toString(), and logcat falls back to the
        // throwable's own message.
        val line = if (message == null) throwable.toString() else "$throwable: $message"
        FirebaseCrashlytics.getInstance().log("non-fatal: $line")
        Log.w(TAG, message ?: throwable.message, throwable)
    }
}
