/*
 * Shows an error message as a long toast in any context.
 */
package flipboard.gui

import android.content.Context
import android.widget.Toast

/** Short notices at the bottom of the screen. */
object ToastHelper {
    fun showError(context: Context, message: String) {
        Toast.makeText(context, message, Toast.LENGTH_LONG).show()
    }
}
