/*
 * Defines the profile tabs and a create-magazine flow. Each ProfileTab ties a tab's tap action to
 * the metric name that selects it and to its flipper position. BoardLauncher asks for a title in a
 * dialog. On Create it sends the title, an empty description and a private or public flag from an
 * IO thread, then asks the user object on the main thread to sync its magazines.
 */
package flipboard.gui.board

import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import flipboard.activities.FlipboardActivity
import flipboard.service.FlipboardManager
import flipboard.toolbox.usage.UsageEvent
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.schedulers.Schedulers
import res.R

/** The profile page's tabs, in the order of its flipper, with the metric that selects each. */
enum class ProfileTab(val usageType: UsageEvent.EventAction, val metricType: String, val index: Int) {
    /**
     * index is the child position in the flipper, so a new tab needs the index of its place there.
     */
    MAGAZINES(UsageEvent.EventAction.tap_magazines, "magazineCount", 0),
    STORYBOARDS(UsageEvent.EventAction.tap_storyboards, "packageCount", 1),
}

/** Creates a magazine: asks for its title, creates it on the server, then reloads the user's magazines. */
object BoardLauncher {
    fun launch(activity: FlipboardActivity, isPrivate: Boolean, navFrom: String) {
        // The field is read only when Create is tapped, so the final text is sent, empty or not.
        val title = EditText(activity)
        AlertDialog.Builder(activity)
            .setTitle(R.string.create_magazine)
            .setView(title)
            .setPositiveButton(R.string.create) { _, _ ->
                FlipboardManager.instance.flapClient.api.createMagazine(title.text.toString(), "", if (isPrivate) "private" else "public")
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({ FlipboardManager.instance.user.syncMagazines() }, {})
            }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }
}
