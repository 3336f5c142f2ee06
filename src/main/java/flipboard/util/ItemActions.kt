/*
 * Opens an item's source link with whichever app handles a view intent.
 */
package flipboard.util

import android.content.Intent
import android.net.Uri
import flipboard.activities.FlipboardActivity
import flipboard.model.FeedItem
import flipboard.service.Section

/** The action an action item (ui.ItemPolicy) carries: its link opened. */
object ItemActions {
    fun perform(activity: FlipboardActivity, item: FeedItem, section: Section) {
        // A null sourceURL returns before the intent is built, so nothing starts.
        activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(item.sourceURL ?: return)))
    }
}
