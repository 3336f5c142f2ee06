/*
 * Turns current-user item events into user feedback. Disinterest, off-topic and paywall reports
 * get a generic feedback toast, and flagged items get a flagged toast. A muted item instead gets a
 * dialog that names the item's source domain and offers an undo button. Undo runs
 * UnmuteSourceAction, which unmutes that domain and posts an UNMUTED_SOURCE event.
 */
package flipboard.gui.section

import android.view.View
import core.ToastUtils
import flipboard.activities.FlipboardActivity
import flipboard.gui.FlipDialog
import flipboard.service.CurrentUser
import res.StringRes
import utils.StringUtils

internal class ItemEventHandler(
    private val view: View,
    private val activity: FlipboardActivity,
    private val currentUser: CurrentUser
) : io.reactivex.rxjava3.functions.Consumer<CurrentUser.ItemEvent> {
    override fun accept(event: CurrentUser.ItemEvent) = onItemEvent(event)

    fun onItemEvent(event: CurrentUser.ItemEvent) {
        // Because when is used as a statement, any event type not listed, including the
        // UNMUTED_SOURCE that undo posts, is ignored without feedback.
        when (event.type) {
            CurrentUser.EventType.DISINTEREST, CurrentUser.EventType.OFF_TOPIC, CurrentUser.EventType.REPORT_PAYWALL ->
                ToastUtils.show(view, activity, StringRes.feedback_toast, null)
            CurrentUser.EventType.FLAGGED_ITEM ->
                ToastUtils.show(view, activity, StringRes.flagged_toast, null)
            CurrentUser.EventType.MUTED_ITEM -> {
                // Offer to undo the mute of the item's source domain
                val title = StringUtils.format(activity.getString(StringRes.muted_source_title), event.item.sourceDomain)
                val message = StringUtils.format(activity.getString(StringRes.muted_source_message), event.item.sourceDomain)
                val dialog = FlipDialog.create(activity, title, message)
                dialog.setTitle(StringRes.muted_dialog_label)
                // The handler's own currentUser and event go to the undo action, so undo targets
                // exactly this item's source domain.
                dialog.addButton(StringRes.undo, UnmuteSourceAction(currentUser, event))
                dialog.show()
            }
        }
    }
}
