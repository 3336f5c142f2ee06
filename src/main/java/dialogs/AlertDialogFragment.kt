/*
 * A dialog fragment that is set up through setters before it is shown. onCreateDialog reads those
 * fields into an AppCompat AlertDialog, leaves out any part whose value is unset, and sends button
 * taps to the listener. DialogListener's methods do nothing by default, so a caller overrides only
 * the buttons it uses.
 */
package dialogs

import android.app.Dialog
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity

/** What a dialog's buttons do; each button does nothing unless overridden. */
open class DialogListener {
    open fun onPositiveClick(dialog: DialogFragment) {}

    open fun onNegativeClick(dialog: DialogFragment) {}
}

/** A title, a message and up to two buttons, kept across configuration changes by the fragment manager. */
class AlertDialogFragment : DialogFragment() {
    /**
     * Zero means unset for each resource field, and onCreateDialog then skips that title, message
     * or button.
     */
    private var titleRes = 0
    private var messageRes = 0
    private var message: CharSequence? = null
    private var positiveButtonRes = 0
    private var negativeButtonRes = 0
    private var listener: DialogListener? = null

    fun setTitleRes(res: Int) { titleRes = res }

    fun setMessageRes(res: Int) { messageRes = res }

    fun setMessage(text: CharSequence?) { message = text }

    fun setPositiveButtonRes(res: Int) { positiveButtonRes = res }

    fun setNegativeButtonRes(res: Int) { negativeButtonRes = res }

    fun setListener(listener: DialogListener?) { this.listener = listener }

    /** Shows the dialog over [activity] under [tag]. */
    fun showInActivity(activity: FragmentActivity, tag: String) = show(activity.supportFragmentManager, tag)

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val builder = AlertDialog.Builder(requireContext())
        if (titleRes != 0) builder.setTitle(titleRes)
        // A text message wins over messageRes when both are set.
        if (message != null) builder.setMessage(message) else if (messageRes != 0) builder.setMessage(messageRes)
        // The listener is read at the moment the button is tapped; with no listener set, the tap
        // only closes the dialog.
        if (positiveButtonRes != 0) builder.setPositiveButton(positiveButtonRes) { _, _ -> listener?.onPositiveClick(this) }
        if (negativeButtonRes != 0) builder.setNegativeButton(negativeButtonRes) { _, _ -> listener?.onNegativeClick(this) }
        return builder.create()
    }
}
