package mapping

import android.content.Intent
import android.view.View
import com.flipboard.data.models.Commentary
import flipboard.activities.FlipboardActivity
import flipboard.app.R
import flipboard.model.FeedItem
import flipboard.model.toValidSectionLink
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.service.refreshSection
import flipboard.toolbox.usage.UsageEvent
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.schedulers.Schedulers
import app.core.ExternalLinkHelper
import flipboard.gui.ActionPopupMenu
import android.net.Uri
import usage.createUsageEvent

/**
 * The actions on items and sections (like, flip, share, the overflow menu) and the mapping of a
 * feed item to the commentary model the Compose views show. One object for the whole app.
 */
object CommentaryActions {
    private const val REQUEST_FLIP = 20035

    /** The item as a commentary: its text, its author, and the author's profile link. */
    fun FeedItem.toCommentary(includeAttribution: Boolean = true, showUpdatedAppliedBy: Boolean = true): Commentary =
        Commentary(
            id = id,
            text = plainText ?: strippedExcerptText ?: strippedTitle,
            service = service,
            userId = authorSectionLink?.userID,
            authorUsername = authorUsername,
            authorDisplayName = authorDisplayName,
            authorImage = authorImage,
            description = if (includeAttribution) sourceDomain else null,
            sectionLinks = listOfNotNull(authorSectionLink?.toValidSectionLink()),
            isFollowing = !showUpdatedAppliedBy,
        )

    /** The usage event of a flip started from [usageSection]; the caller submits it. */
    fun flipUsage(usageSection: Section, navFrom: String): UsageEvent {
        val event = createUsageEvent(usageSection.usageData, "flip")
        event.set(UsageEvent.CommonEventData.nav_from, navFrom)
        return event
    }

    /** Opens the flip composer for [magazine]; the magazine refreshes once the flip is posted. */
    fun flipInto(activity: FlipboardActivity, magazine: Section, navFrom: String) {
        flipUsage(magazine, navFrom).submit()
        ExternalLinkHelper.openFlipCompose(activity, magazine.meta.getProfileSectionLink(), magazine.sectionId, REQUEST_FLIP) { _, resultCode, _ ->
            if (resultCode == -1) refreshSection(magazine, false, false)
        }
    }

    fun flipItem(activity: FlipboardActivity, feedItem: FeedItem, section: Section?, anchorView: View?, navFrom: String, magazineCategory: String?,
                 noShowTooltip: Any?, adEvent: Any?, replaceStack: Boolean, usageFilter: UsageEvent.Filter?) {
        actions.SocialActions.flipWithMagazine(activity, section ?: return, feedItem, navFrom, false, usageFilter)
    }

    /** Flips a link item (one that is only a URL) into one of the user's magazines. */
    fun flipLink(activity: FlipboardActivity, linkItem: Any?, navFrom: String, adEvent: Any?) {
        val item = linkItem as? FeedItem ?: return
        val section = FlipboardManager.instance.user.sections.firstOrNull { it.isMagazine() } ?: return
        actions.SocialActions.flipWithMagazine(activity, section, item, navFrom, false, null)
    }

    /** Flips a whole section (its link) into one of the user's magazines. */
    fun flipSection(activity: FlipboardActivity, sectionLinkItem: Any?, section: Section?, navFrom: String) {
        val magazine = FlipboardManager.instance.user.sections.firstOrNull { it.isMagazine() } ?: section ?: return
        flipInto(activity, magazine, navFrom)
    }

    /** The item's overflow menu under [anchor]: like, flip, share and open in the browser. */
    fun showOverflowMenu(activity: FlipboardActivity, item: FeedItem, anchor: View, section: Section, flipButton: Any?, flipLabel: Any?,
                         musicBarStop: Any?, showLike: Any?, showFlip: Any?, allowCommentary: Any?, isModularLayout: Boolean,
                         replaceStack: Boolean, usageFilter: UsageEvent.Filter?) {
        val navFrom = "layout_overflow"
        val menu = ActionPopupMenu(activity, anchor)
        if (showLike != false && item.isLikeable) {
            menu.addItem(if (item.isLiked) R.string.overflow_unlike else R.string.overflow_like) {
                toggleLike(activity, section, item, navFrom, anchor, replaceStack, usageFilter)
            }
        }
        if (showFlip != false && item.canShareLink) {
            menu.addItem(R.string.overflow_flip) { flipItem(activity, item, section, flipButton as? View, navFrom, null, null, null, replaceStack, usageFilter) }
        }
        val url = item.sourceURL
        if (url != null) {
            menu.addItem(R.string.overflow_share) { share(activity, item.title, url) }
            menu.addItem(R.string.overflow_view_on_web) { activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) }
        }
        menu.show()
    }

    /** Likes or unlikes the item on the server; the item's state and counts follow at once. */
    fun toggleLike(activity: FlipboardActivity, section: Section, itemToLike: FeedItem, navFrom: String, authorizeBackTo: View?,
                   replaceStack: Boolean, usageFilter: UsageEvent.Filter?) {
        val oid = itemToLike.socialActivityId ?: itemToLike.id ?: return
        val like = !itemToLike.isLiked
        itemToLike.setLiked(like)
        itemToLike.notifyCommentaryChanged()
        val api = FlipboardManager.instance.flapClient.api
        (if (like) api.likeItem(oid) else api.unlike(oid))
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({}, {
                itemToLike.setLiked(!like)
                itemToLike.notifyCommentaryChanged()
            })
    }

    /** Shares the item's link through the system share sheet. */
    fun shareItem(activity: FlipboardActivity, itemToShare: FeedItem, section: Section?, navFrom: String, usageFilter: UsageEvent.Filter?,
                  shouldShowComment: Any?, shareOption: Any?, replaceStack: Boolean) {
        share(activity, itemToShare.title, itemToShare.sourceURL ?: return)
    }

    fun shareLink(activity: FlipboardActivity, linkItem: Any?, navFrom: String, usageFilter: UsageEvent.Filter?, feedUsageDetailsJSON: Any?) {
        val item = linkItem as? FeedItem ?: return
        share(activity, item.title, item.sourceURL ?: return)
    }

    private fun share(activity: FlipboardActivity, title: String?, url: String) {
        val intent = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, url)
        if (title != null) intent.putExtra(Intent.EXTRA_SUBJECT, title)
        activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.share_chooser_title)))
    }
}
