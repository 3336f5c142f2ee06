/*
 * A subclass of Material's builder whose shorthands return this class, so calls chain without
 * falling back to the base builder type; showDialog builds the dialog and shows it in one call.
 */
package dialog

import android.content.Context
import android.content.DialogInterface
import com.google.android.material.dialog.MaterialAlertDialogBuilder

/** The app's alert dialog builder: Material's, with its resource-id and dismiss shorthands. */
class AlertDialogBuilder(context: Context) : MaterialAlertDialogBuilder(context) {
    fun setMessageRes(messageId: Int): AlertDialogBuilder = apply { setMessage(messageId) }

    fun setDismissListener(listener: (DialogInterface) -> Unit): AlertDialogBuilder = apply { setOnDismissListener(listener) }

    fun showDialog() = show()
}
