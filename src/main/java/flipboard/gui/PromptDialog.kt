/*
 * Builds an AlertDialog in the order create, buttons, show; the private constructor makes create
 * the only way in.
 */
package flipboard.gui

import android.content.Context
import androidx.appcompat.app.AlertDialog

/** A question with a main button and an optional secondary one; each button closes the dialog. */
class PromptDialog private constructor(private val builder: AlertDialog.Builder) {
    fun addButton(textRes: Int, onClick: () -> Unit) {
        // Calling again replaces the earlier main button.
        builder.setPositiveButton(textRes) { _, _ -> onClick() }
    }

    fun addSecondaryButton(textRes: Int, onClick: (() -> Unit)? = null) {
        builder.setNegativeButton(textRes) { _, _ -> onClick?.invoke() }
    }

    fun show() {
        // Builds and shows a new dialog from the builder on every call.
        builder.show()
    }

    companion object {
        fun create(context: Context, title: String, message: String, cancelable: Boolean): PromptDialog =
                PromptDialog(AlertDialog.Builder(context).setTitle(title).setMessage(message).setCancelable(cancelable))
    }
}
