/*
 * Static wrappers that FollowButton calls from Java to read and change a section's follow state
 * through FlipboardManager's user, and to tell the user about an unfollow with a Snackbar.
 */
package flipboard.gui

import android.view.View
import com.google.android.material.snackbar.Snackbar
import flipboard.app.R
import flipboard.model.Ad
import flipboard.service.AdManager
import flipboard.service.FlipboardManager
import flipboard.service.Section

/** The follow state and actions behind [FollowButton]. */
internal object FollowButtonSupport {
    @JvmStatic
    fun isFollowing(section: Section): Boolean = section.isFollowing

    @JvmStatic
    fun follow(section: Section, navFrom: String, ad: Ad?) {
        FlipboardManager.instance.user.follow(section, true, true, navFrom, null, null, section.remoteId, null)
        // An ad click is recorded only when the button was given an ad.
        ad?.let { AdManager.trackClick(it) }
    }

    @JvmStatic
    fun unfollow(section: Section) {
        FlipboardManager.instance.user.unfollow(section)
    }

    @JvmStatic
    fun showUnfollowed(view: View, section: Section, navFrom: String) {
        // A missing title still gives the notice, with an empty name in it.
        val title = section.title ?: ""
        Snackbar.make(view, view.context.getString(R.string.follow_button_unfollowed_format, title), Snackbar.LENGTH_SHORT).show()
    }
}
