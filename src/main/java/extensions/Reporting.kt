package extensions

import android.app.Activity
import android.view.View
import com.google.android.material.snackbar.Snackbar
import utils.CrashReporter

/** Records a non-fatal error with a message describing the state that caused it. */
fun logNonFatal(throwable: Throwable, message: String) = CrashReporter.report(throwable, message)

/**
 * Shows a snackbar with the string [messageRes] over [view]. [duration] is a Snackbar duration
 * (Snackbar.LENGTH_SHORT = -1, LENGTH_LONG = 0, LENGTH_INDEFINITE = -2) or a time in milliseconds.
 */
fun showSnackbar(view: View, activity: Activity, messageRes: Int, duration: Int): Snackbar =
    Snackbar.make(view, activity.getString(messageRes), duration).also { it.show() }
