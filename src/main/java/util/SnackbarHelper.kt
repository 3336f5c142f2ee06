/*
 * Shows a long snackbar with one action button. Strings are resolved through the given context,
 * and tapping the action runs the callback, after which the snackbar closes.
 */
package util

import android.content.Context
import android.view.View
import com.google.android.material.snackbar.Snackbar

/** Snackbars shown at the bottom of a screen. */
object SnackbarHelper {
    /** Shows [messageRes] under [anchor] with an [actionRes] button that runs [action]. */
    fun showWithAction(anchor: View, context: Context, messageRes: Int, actionRes: Int, action: () -> Unit) {
        Snackbar.make(anchor, context.getString(messageRes), Snackbar.LENGTH_LONG)
                .setAction(context.getString(actionRes)) { action() }
                .show()
    }
}
