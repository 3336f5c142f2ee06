package flipboard.gui.section

import android.view.Gravity
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import flipboard.activities.FlipboardActivity
import flipboard.app.R
import flipboard.model.Invite
import flipboard.model.invalidInvite
import flipboard.service.Section
import flipboard.service.SectionFetcher

/**
 * The page of an empty section the user was invited to contribute to: who invited them and a
 * button that accepts the invite and reloads the section. An invite that could not be read shows
 * its failure instead.
 */
class InvitePage(private val activity: FlipboardActivity, private val invite: Invite, section: Section, parentSection: Section?,
                 navFrom: String) : SectionPage(activity, GroupFactory.end(), section, parentSection, null, navFrom) {

    init {
        val title = TextView(activity).apply {
            gravity = Gravity.CENTER
            textSize = 20f
            text = invite.title ?: section.title
        }
        val message = TextView(activity).apply {
            gravity = Gravity.CENTER
            text = activity.getString(R.string.invite_page_message, invite.authorDisplayName ?: "", invite.title ?: section.title ?: "")
        }
        val accept = Button(activity).apply {
            setText(R.string.invite_page_accept)
            setOnClickListener { onAcceptClicked(this) }
        }
        setPageContent(LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER
            addView(title)
            addView(message)
            addView(accept)
        })
    }

    private fun onAcceptClicked(button: Button) {
        if (invite == invalidInvite) {
            showInvalidInviteFailure(activity, invite)
            return
        }
        val inviteId = section.remoteId ?: return
        flipboard.gui.section.acceptInvite(activity, section, inviteId) {
            button.isEnabled = false
            SectionFetcher.refresh(section, true, false)
        }
    }
}
