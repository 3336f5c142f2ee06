/*
 * Builds a plain-text share intent for a magazine contributor invite and wraps it in a system
 * chooser. The body is the formatted invite line, followed by the magazine's share link on its own
 * line when there is one.
 */
package flipboard.util

import android.app.Activity
import android.content.Intent
import flipboard.app.R

object ShareHelper {
    /**
     * Opens the system share sheet with an invitation to contribute to the magazine [title]: the
     * invite link, from [accountName]. The invite token is part of the link; the magazine's own
     * link is added so the recipient can look at it first.
     */
    fun shareMagazineInvite(
        activity: Activity,
        accountName: String?,
        title: String?,
        inviteUrl: String,
        inviteToken: String?,
        remoteId: String?,
        shareUrl: String?,
        navFrom: String,
    ) {
        // A missing title falls back to the remote id, then to an empty string.
        val magazineTitle = title ?: remoteId.orEmpty()
        val text = buildString {
            append(activity.getString(R.string.magazine_invite_text, accountName.orEmpty(), magazineTitle, inviteUrl))
            // A null or empty shareUrl adds nothing, not even the newline.
            if (!shareUrl.isNullOrEmpty()) append("\n").append(shareUrl)
        }
        val send = Intent(Intent.ACTION_SEND)
            .setType("text/plain")
            .putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.magazine_invite_subject, magazineTitle))
            .putExtra(Intent.EXTRA_TEXT, text)
            .putExtra("extra_nav_from", navFrom)
        activity.startActivity(Intent.createChooser(send, activity.getString(R.string.magazine_invite_chooser)))
    }
}
