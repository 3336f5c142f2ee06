/*
 * A pin result updates the item and the section only on success; a failure changes neither.
 */
package flipboard.gui.section

import flipboard.activities.FlipboardActivity
import flipboard.app.R
import flipboard.model.FeedItem
import flipboard.service.CurrentUser
import flipboard.service.Section

/** Applies a pin or unpin the server took: the item's pinned state and the section's pinned item; a failure is shown. */
class PinItemCallback(private val item: FeedItem, private val section: Section, private val activity: FlipboardActivity) :
    CurrentUser.PinCallback {
    override fun onPinned(pinnedItemId: String?, success: Boolean) {
        if (!success) {
            activity.toaster.showError(activity.getString(R.string.pin_failed))
            return
        }
        // A null id means the pin was removed, so the item becomes unpinned and the section's
        // pinned id is set to null.
        item.pinned = pinnedItemId != null
        section.setPinnedItemId(pinnedItemId)
    }
}
