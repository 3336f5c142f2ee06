/*
 * Two toast helpers bound to an activity: confirmations use the short duration and errors the long
 * one, and both are static for Java callers.
 */
package flipboard.gui

import android.app.Activity
import android.widget.Toast

/** Short confirmations for the user. */
object Toaster {
    @JvmStatic
    fun show(activity: Activity, message: String) {
        Toast.makeText(activity, message, Toast.LENGTH_SHORT).show()
    }
}

/** Error messages for the user; they stay up longer than confirmations. */
object ErrorToast {
    @JvmStatic
    fun show(activity: Activity, message: String) {
        Toast.makeText(activity, message, Toast.LENGTH_LONG).show()
    }
}
