/*
 * Looks up the message resource in the given activity and shows it as a short toast through that
 * activity's notifier.
 */
package core

import android.view.View
import flipboard.activities.FlipboardActivity

/** Short feedback about something the user did, shown over [view]'s screen. */
object ToastUtils {
    fun show(view: View, activity: FlipboardActivity, messageRes: Int, action: (() -> Unit)?) {
        activity.toaster().show(activity.getString(messageRes))
    }
}
