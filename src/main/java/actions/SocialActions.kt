package actions

import androidx.appcompat.app.AlertDialog
import flipboard.activities.FlipboardActivity
import flipboard.app.R
import flipboard.gui.section.ItemDetailActivity
import flipboard.model.FeedItem
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import mapping.CommentaryActions

/** The social actions on an item that go beyond a single tap: comments, and liking or flipping into a magazine. */
object SocialActions {
    /** Opens the item's page, where its comments are read and written. */
    fun openComments(activity: FlipboardActivity, section: Section, item: FeedItem, navFrom: String, flagOne: Boolean, flagTwo: Boolean, flagThree: Boolean, usageFilter: UsageEvent.Filter?) {
        val itemId = item.id ?: return
        activity.startActivity(ItemDetailActivity.createIntent(activity, section.sectionId, itemId, navFrom, false))
    }

    /** Likes the item and offers to flip it into one of the user's magazines as well. */
    fun likeWithMagazine(activity: FlipboardActivity, section: Section, itemState: FeedItem, navFrom: String, directShare: Boolean, usageFilter: UsageEvent.Filter?) {
        if (!itemState.isLiked) CommentaryActions.toggleLike(activity, section, itemState, navFrom, null, false, usageFilter)
        flipWithMagazine(activity, section, itemState, navFrom, directShare, usageFilter)
    }

    /**
     * Flips the item into a magazine: straight into the user's only magazine when [directShare] is
     * set, otherwise into the one picked from the list of the user's magazines.
     */
    fun flipWithMagazine(activity: FlipboardActivity, section: Section, itemToFlip: FeedItem, navFrom: String, directShare: Boolean, usageFilter: UsageEvent.Filter?) {
        val magazines = FlipboardManager.instance.user.sections.filter { it.isMagazine() }
        if (directShare && magazines.size == 1) {
            CommentaryActions.flipInto(activity, magazines[0], navFrom)
            return
        }
        if (magazines.isEmpty()) {
            CommentaryActions.flipInto(activity, section, navFrom)
            return
        }
        AlertDialog.Builder(activity)
            .setTitle(R.string.flip_into_magazine_title)
            .setItems(magazines.map { it.title ?: "" }.toTypedArray()) { _, which -> CommentaryActions.flipInto(activity, magazines[which], navFrom) }
            .show()
    }
}
