/*
 * Shows the alert dialogs that ask the user to sign in, or to confirm their e-mail, before an
 * action. Each prompt first submits a usage event of category alert, naming its type and where the
 * user came from. It then shows a dialog whose only button is OK, which just dismisses it.
 */
package flipboard.service

import androidx.appcompat.app.AlertDialog
import flipboard.activities.FlipboardActivity
import flipboard.app.R
import flipboard.toolbox.usage.UsageEvent

/** The prompts shown when an action needs an account the user doesn't have yet, or a confirmed email. */
object AccountPrompts {
    /** Tells the user to log in for the action; navFrom names where they were. */
    fun showLoginPrompt(activity: FlipboardActivity, navFrom: String) {
        UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.alert)
            .set(UsageEvent.CommonEventData.type, "login_prompt")
            .set(UsageEvent.CommonEventData.nav_from, navFrom)
            .submit()
        AlertDialog.Builder(activity)
            .setTitle(R.string.login_prompt_title)
            .setMessage(R.string.login_prompt_message)
            .setPositiveButton(android.R.string.ok, null)
            .show()
    }

    /** Tells the user to confirm their email before posting in the section. */
    fun showConfirmEmail(activity: FlipboardActivity, sectionId: String, sectionTitle: String?, email: String?, navFrom: String, usageType: String) {
        UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.alert)
            .set(UsageEvent.CommonEventData.type, "confirm_email")
            .set(UsageEvent.CommonEventData.section_id, sectionId)
            .set(UsageEvent.CommonEventData.nav_from, navFrom)
            .set(UsageEvent.CommonEventData.method, usageType)
            .submit()
        // A section without a title is named by its id in the message.
        val title = sectionTitle ?: sectionId
        // With a known e-mail the message names both the address and the section. Without one, a
        // second string names only the section.
        val message = if (email != null) {
            activity.getString(R.string.confirm_email_message, email, title)
        } else {
            activity.getString(R.string.confirm_email_no_address, title)
        }
        AlertDialog.Builder(activity)
            .setTitle(R.string.confirm_email_title)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, null)
            .show()
    }
}
