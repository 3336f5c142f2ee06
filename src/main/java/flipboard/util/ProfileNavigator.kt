/*
 * Routes profile taps to a section-link navigation. The item's own author link is used when the
 * tapped user is that author; otherwise a remote id is built from service and user id. Every path
 * tags the navigation with the same nav-from value, and a null user id leads to no navigation.
 */
package flipboard.util

import android.content.Context
import android.view.View
import common.AppStateHelper
import flipboard.gui.section.SectionLinkNavigator
import flipboard.model.FeedItem
import flipboard.service.Section

/** Opens user profiles from the authors and commenters shown on status items. */
object ProfileNavigator {
    private const val NAV_FROM = "status_author"

    /**
     * Opens the author of a status item or comment: the item's own author link when it is this
     * author, otherwise the profile of [userId] on [service].
     */
    fun openAuthor(id: String?, service: String?, userId: String?, username: String?, section: Section, item: FeedItem, view: View) {
        val authorLink = item.authorSectionLink
        // Both ids must be present and equal; a null userId always falls through to open, which
        // then returns.
        if (authorLink != null && userId != null && authorLink.userID == userId) {
            SectionLinkNavigator.fromSectionLink(authorLink).navigate(view.context, NAV_FROM)
        } else {
            open(view.context, service, userId, username)
        }
    }

    /** Opens the Flipboard profile of [userId]. */
    fun openUserById(userId: String?, view: View) = open(view.context, null, userId, null)

    /** Opens the profile of [userId] on [service] over the screen the user is looking at. */
    fun openUserProfile(service: String?, userId: String?, username: String?) {
        // With no foreground activity there is no context to navigate from, so the call is
        // dropped.
        val activity = AppStateHelper.currentActivity ?: return
        open(activity, service, userId, username)
    }

    private fun open(context: Context, service: String?, userId: String?, username: String?) {
        val id = userId ?: return
        // Example: a null service and userId 42 give the remote id flipboard/user/42, opened as
        // section type profile under service flipboard.
        val profileService = service ?: "flipboard"
        SectionLinkNavigator.fromRemoteId("$profileService/user/$id", "profile", username, profileService, null)
            .navigate(context, NAV_FROM)
    }
}
