/*
 * Builds a single cover page. The SectionCover bound to the invite becomes the page content, and
 * GroupFactory.end() serves as the page group, since the page shows no items.
 */
package flipboard.gui.section

import flipboard.activities.FlipboardActivity
import flipboard.model.Invite
import flipboard.service.Section
import section.cover.SectionCover

/**
 * The page of an empty section the user was invited to contribute to: the magazine's cover bound to
 * the invite (SectionCover.bindInvite), whose button accepts it. An invite that could not be read
 * shows its failure instead.
 */
class InvitePage(activity: FlipboardActivity, invite: Invite, section: Section, parentSection: Section?,
                 navFrom: String) : SectionPage(activity, GroupFactory.end(), section, parentSection, null, navFrom) {

    init {
        setPageContent(SectionCover(activity).apply { bindInvite(section, invite) })
    }
}
