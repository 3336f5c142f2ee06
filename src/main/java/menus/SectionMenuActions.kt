/*
 * Adds the shared items of a section's overflow menu, and each item calls onDismiss after its
 * action. Which items appear depends on whether the section is followed and on the two flags
 * showUnfollowButton and addedToMagazine. Section info is always added.
 */
package menus

import flipboard.activities.FlipboardActivity
import flipboard.app.R
import flipboard.gui.ActionPopupMenu
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.SectionActionHelper

/** The items every section's overflow menu has; each runs, then calls onDismiss. */
object SectionMenuActions {
    fun addSectionItems(
        menu: ActionPopupMenu,
        activity: FlipboardActivity,
        section: Section,
        method: UsageEvent.MethodEventData,
        navFrom: String,
        showUnfollowButton: Boolean,
        addedToMagazine: Boolean,
        onDismiss: () -> Unit
    ) {
        val user = FlipboardManager.instance.user
        // A followed section gets an unfollow item only when showUnfollowButton is set. Otherwise
        // it gets neither follow nor unfollow.
        if (!section.isFollowing) {
            menu.addItem(R.string.options_follow) {
                user.follow(section, true, true, navFrom, null, null, section.remoteId, null)
                onDismiss()
            }
        } else if (showUnfollowButton) {
            menu.addItem(R.string.options_unfollow) {
                user.unfollow(section)
                onDismiss()
            }
        }
        if (!addedToMagazine) {
            menu.addItem(R.string.options_flip_section) {
                mapping.CommentaryActions.flipSection(activity, section, section, navFrom)
                onDismiss()
            }
        }
        // Always added, after any follow and flip items, so it is the last item in the menu.
        menu.addItem(R.string.options_section_info) {
            SectionActionHelper.showSectionInfo(section, activity)
            onDismiss()
        }
    }
}
