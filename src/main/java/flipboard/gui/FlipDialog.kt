/*
 * Collects a title, a message and up to three buttons through chained calls, then builds and shows
 * an AlertDialog from them in show.
 */
package flipboard.gui

import android.app.Activity
import androidx.appcompat.app.AlertDialog

/** A dialog with a title, a message and buttons that each run an action and close it. */
class FlipDialog private constructor(private val activity: Activity, private var title: CharSequence, private val message: CharSequence) {
    /**
     * Resource id of each button's text with its action, in the order they were added.
     */
    private val buttons = mutableListOf<Pair<Int, () -> Unit>>()

    fun setTitle(titleRes: Int): FlipDialog {
        // Replaces the title given to create.
        title = activity.getString(titleRes)
        return this
    }

    fun addButton(textRes: Int, onClick: () -> Unit): FlipDialog {
        buttons.add(textRes to onClick)
        return this
    }

    fun show() {
        val builder = AlertDialog.Builder(activity).setTitle(title).setMessage(message)
        // The first button added is positive, the second negative, the third neutral; any later
        // ones aren't shown. The AlertDialog closes after the action runs.
        buttons.getOrNull(0)?.let { (text, action) -> builder.setPositiveButton(text) { _, _ -> action() } }
        buttons.getOrNull(1)?.let { (text, action) -> builder.setNegativeButton(text) { _, _ -> action() } }
        buttons.getOrNull(2)?.let { (text, action) -> builder.setNeutralButton(text) { _, _ -> action() } }
        builder.show()
    }

    companion object {
        @JvmStatic
        fun create(activity: Activity, title: String, message: String) = FlipDialog(activity, title, message)
    }
}
