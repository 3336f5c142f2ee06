package actions

import flipboard.activities.FlipboardActivity
import flipboard.gui.section.ItemDetailActivity
import flipboard.model.FeedItem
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

    /**
     * Likes the item and flips it into one of the user's magazines. The magazine picker (its own
     * issue) takes this over; until then it is the plain flip path.
     */
    fun likeWithMagazine(activity: FlipboardActivity, section: Section, itemState: FeedItem, navFrom: String, directShare: Boolean, usageFilter: UsageEvent.Filter?) {
        if (!itemState.isLiked) CommentaryActions.toggleLike(activity, section, itemState, navFrom, null, false, usageFilter)
        flipWithMagazine(activity, section, itemState, navFrom, directShare, usageFilter)
    }

    /** Flips the item into one of the user's magazines: the plain flip path until the magazine picker comes. */
    fun flipWithMagazine(activity: FlipboardActivity, section: Section, itemToFlip: FeedItem, navFrom: String, directShare: Boolean, usageFilter: UsageEvent.Filter?) {
        CommentaryActions.flipItem(activity, itemToFlip, section, null, navFrom, null, false, null, false, usageFilter)
    }
}
