/*
 * Opens the interfaces for the heavier social actions on a feed item: the comment sheet, and the
 * magazine picker for liking or flipping. openComments builds a CommentItem and shows it in a
 * CommentaryComposeBottomSheet. likeWithMagazine and flipWithMagazine both hand off to
 * SelectMagazinesScreen.show, which fetches the user's magazines and flips the item once the user
 * confirms.
 */
package actions

import flipboard.activities.FlipboardActivity
import com.flipboard.commentary.CommentaryComposeBottomSheet
import core.CommentItem
import core.CommentaryDisplayType
import flipboard.service.FlipboardManager
import flipboard.util.ImageLoader
import flipboard.model.FeedItem
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import mapping.CommentaryActions
import app.elvinex.SelectMagazinesScreen
import flipboard.app.R

/** The social actions on an item that go beyond a single tap: comments, and liking or flipping into a magazine. */
object SocialActions {
    /** Opens the item's comment sheet, where its comments are read and written. */
    fun openComments(activity: FlipboardActivity, section: Section, item: FeedItem, navFrom: String, flagOne: Boolean, flagTwo: Boolean, flagThree: Boolean, usageFilter: UsageEvent.Filter?) {
        // Replying is allowed only when the item accepts replies and the current user is not
        // read-only; both must hold.
        val commentItem = CommentItem(item, section.sectionId, item.canReply && !FlipboardManager.instance.user.isReadOnly())
        // The sheet opens on the comments tab. The image loader is set on the instance before
        // show, so it is already in place when the sheet first draws.
        CommentaryComposeBottomSheet.newInstance(commentItem, false, navFrom, CommentaryDisplayType.COMMENTS)
            .apply { imageLoader = ImageLoader }
            .show(activity.supportFragmentManager, "commentary")
    }

    /** Opens the magazine picker; confirming likes the item and flips it into the chosen magazines. */
    fun likeWithMagazine(activity: FlipboardActivity, section: Section, itemState: FeedItem, navFrom: String, directShare: Boolean, usageFilter: UsageEvent.Filter?) {
        // R.string.like labels the picker's confirm button. The like is toggled only when the item
        // is not already liked, so confirming never unlikes it. The picker runs onConfirm only
        // when at least one magazine is checked.
        SelectMagazinesScreen.show(activity, itemState, navFrom, R.string.like, onConfirm = {
            if (!itemState.isLiked) CommentaryActions.toggleLike(activity, section, itemState, navFrom, null, false, usageFilter)
        })
    }

    /** Opens the magazine picker; confirming flips the item into the chosen magazines. */
    fun flipWithMagazine(activity: FlipboardActivity, section: Section, itemToFlip: FeedItem, navFrom: String, directShare: Boolean, usageFilter: UsageEvent.Filter?) {
        // Same picker with the flip label and the default no-op onConfirm, so confirming only
        // flips.
        SelectMagazinesScreen.show(activity, itemToFlip, navFrom, R.string.flip)
    }
}
