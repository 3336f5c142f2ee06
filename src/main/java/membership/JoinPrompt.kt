/*
 * Shows a confirm dialog for joining a community group and sends the join request only after the
 * user confirms. The dialog's positive button is the only path into join. The request runs on the
 * IO scheduler and its result comes back on the main thread. Success marks the section's meta as a
 * member and logs a join usage event; failure only shows a short toast and leaves the section
 * unchanged.
 */
package membership

import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import flipboard.activities.FlipboardActivity
import flipboard.app.R
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.schedulers.Schedulers

/** Asks the user to join a community group before they post in it. */
object JoinPrompt {
    /**
     * The title falls back to the section's remoteId when the section has no title. Cancel has no
     * listener, so it only closes the dialog.
     */
    fun show(activity: FlipboardActivity, section: Section, navFrom: String) {
        AlertDialog.Builder(activity)
            .setTitle(activity.getString(R.string.join_prompt_title, section.title ?: section.remoteId))
            .setMessage(R.string.join_prompt_message)
            .setPositiveButton(R.string.join_prompt_button) { _, _ -> join(activity, section, navFrom) }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    private fun join(activity: FlipboardActivity, section: Section, navFrom: String) {
        FlipboardManager.instance.flapClient.api.joinCommunity(section.remoteId)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                section.meta.member = true
                UsageEvent.create(UsageEvent.EventAction.tap_action, UsageEvent.EventCategory.section)
                    .set(UsageEvent.CommonEventData.section_id, section.remoteId)
                    .set(UsageEvent.CommonEventData.type, "join")
                    .set(UsageEvent.CommonEventData.nav_from, navFrom)
                    .submit()
            }, {
                Toast.makeText(activity, R.string.join_failed, Toast.LENGTH_SHORT).show()
            })
    }
}
