/*
 * Wraps PopupMenu so that each item carries a lambda instead of being matched by id in one switch.
 * A menu item's id is its index in actions, and a single listener runs that lambda. OptionsMenu
 * only renames addItem, and OverflowPopupMenu only keeps the activity.
 */
package flipboard.gui

import android.content.Context
import android.view.View
import android.widget.PopupMenu
import flipboard.activities.FlipboardActivity

/** A popup list of text actions under an anchor view; each item runs its action and closes the menu. */
open class ActionPopupMenu(context: Context, anchor: View) {
    private val popup = PopupMenu(context, anchor)
    private val actions = mutableListOf<() -> Unit>()

    init {
        // The item id indexes actions, so a click runs the lambda that was added with that item.
        popup.setOnMenuItemClickListener { menuItem ->
            actions[menuItem.itemId]()
            true
        }
    }

    fun addItem(titleRes: Int, onClick: () -> Unit) {
        // The id and the order are both the current count, so items show in the order they were
        // added and each id matches its lambda's index.
        popup.menu.add(0, actions.size, actions.size, titleRes)
        actions.add(onClick)
    }

    fun addItem(title: CharSequence, onClick: () -> Unit) {
        popup.menu.add(0, actions.size, actions.size, title)
        actions.add(onClick)
    }

    val isEmpty: Boolean get() = actions.isEmpty()

    fun show() = popup.show()

    fun dismiss() = popup.dismiss()
}

/** The options of a section or item, shown under the button that opened them. */
class OptionsMenu(context: Context, anchor: View) : ActionPopupMenu(context, anchor) {
    fun addOption(titleRes: Int, onClick: () -> Unit) = addItem(titleRes, onClick)
}

/** The overflow ("⋮") menu of a screen; board, magazine and section menus add their items to it. */
class OverflowPopupMenu(val activity: FlipboardActivity, anchor: View) : ActionPopupMenu(activity, anchor)
