/*
 * Carries the app's item and section actions. Every flip goes through flipInto, which asks the
 * server for the magazines the user can contribute to and picks one directly or through a dialog.
 * It then submits a usage event and opens the flip composer. The composer's result either updates
 * an edited item's caption and posts a change, or refreshes the target magazine. Likes change the
 * item first and roll back on error. Removals post a hidden message only after the server
 * confirms. Reports flag the item in the background and post a flagged event at once. Shares build
 * a plain-text chooser intent.
 */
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
import flipboard.service.CurrentUser
import android.net.Uri
import usage.createUsageEvent

/**
 * The actions on items and sections (like, flip, share, the overflow menu) and the mapping of a
 * feed item to the commentary model the Compose views show. One object for the whole app.
 */
object CommentaryActions {
    /**
     * Request code passed with each flip composer launch.
     */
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
        // Starts from the section's usage data; nav_from is set on it, and composeFlip submits it.
        val event = createUsageEvent(usageSection.usageData, "flip")
        event.set(UsageEvent.CommonEventData.nav_from, navFrom)
        return event
    }

    /**
     * Flips [url] (an item's or a section's link) into one of the magazines the user may add to, as
     * the server lists them: the only one, or the one picked from the list. The flip composer posts
     * it, and the magazine refreshes once the server took it.
     */
    fun flipInto(activity: FlipboardActivity, url: String?, navFrom: String) {
        val user = FlipboardManager.instance.user
        // The request uses the current user's uid and runs on IO; the magazine choice is made on
        // the main thread.
        FlipboardManager.instance.flapClient.api.getContributorMagazines(user.uid)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ result ->
                val magazines = result.magazines.map { user.findOrCreateSection(it.remoteid, "magazine", it.title, "flipboard", null, false) }
                // A single magazine skips the dialog; an empty list does nothing and shows no
                // message.
                if (magazines.size == 1) {
                    composeFlip(activity, magazines[0], url, flipUsage(magazines[0], navFrom))
                } else if (magazines.isNotEmpty()) {
                    // With three magazines the dialog lists three rows, and a tap on row 1 flips
                    // into magazines[1]; a missing title shows an empty row.
                    androidx.appcompat.app.AlertDialog.Builder(activity)
                        .setTitle(R.string.flip_into_magazine_title)
                        .setItems(magazines.map { it.title ?: "" }.toTypedArray()) { _, which -> composeFlip(activity, magazines[which], url, flipUsage(magazines[which], navFrom)) }
                        .show()
                }
            }, { activity.toaster().showError(activity.getString(R.string.flip_compose_failed)) })
    }

    /** Opens the flip composer on [url], or on the caption of [item] to edit it; [usage] is submitted. */
    private fun composeFlip(activity: FlipboardActivity, magazine: Section, url: String?, usage: UsageEvent, item: FeedItem? = null) {
        // The usage event is submitted before the composer opens, whether or not anything gets
        // posted.
        usage.submit()
        val intent = Intent(activity, flipboard.activities.FlipComposeActivity::class.java)
            .putExtra(flipboard.activities.FlipComposeActivity.EXTRA_SECTION_ID, magazine.sectionId)
            .putExtra(flipboard.activities.FlipComposeActivity.EXTRA_SECTION_TITLE, magazine.title)
            .putExtra(flipboard.activities.FlipComposeActivity.EXTRA_URL, url)
            .putExtra(flipboard.activities.FlipComposeActivity.EXTRA_ITEM_ID, item?.id)
            .putExtra(flipboard.activities.FlipComposeActivity.EXTRA_CAPTION, item?.plainText)
        // Result code -1 is Activity.RESULT_OK. An OK result with an item is an edit whose caption
        // comes back in the result; an OK result without one is a new flip, so the magazine is
        // refreshed. Any other result does nothing.
        activity.startActivityForResult(intent, REQUEST_FLIP) { _, resultCode, data ->
            if (resultCode == -1 && item != null) {
                // The edited item shows its new caption on the pages already built.
                item.plainText = data?.getStringExtra(flipboard.activities.FlipComposeActivity.EXTRA_CAPTION)
                // A null result intent leaves the item's caption null.
                FlipboardManager.instance.user.eventBus.post(CurrentUser.ItemChangedMessage(item))
            } else if (resultCode == -1) refreshSection(magazine, false, false)
        }
    }

    fun flipItem(activity: FlipboardActivity, feedItem: FeedItem, section: Section?, anchorView: View?, navFrom: String, magazineCategory: String?,
                 noShowTooltip: Any?, adEvent: Any?, replaceStack: Boolean, usageFilter: UsageEvent.Filter?) {
        // Only the item's source URL is passed on; a null URL still goes through flipInto and
        // reaches the composer as null.
        flipInto(activity, feedItem.sourceURL, navFrom)
    }

    /** Flips a link (a URL) into one of the user's magazines. */
    fun flipLink(activity: FlipboardActivity, linkItem: Any?, navFrom: String, adEvent: Any?) {
        // The link's toString is flipped; a null link returns before any request is made.
        flipInto(activity, linkItem?.toString() ?: return, navFrom)
    }

    /** Flips a whole section (its link) into one of the user's magazines. */
    fun flipSection(activity: FlipboardActivity, sectionLinkItem: Any?, section: Section?, navFrom: String) {
        // Takes the share URL of linkItem when it is a Section, otherwise of section; when both
        // are null, null is passed on.
        flipInto(activity, (sectionLinkItem as? Section ?: section)?.shareUrl, navFrom)
    }

    /** The report confirmation, under the name the item menus call it (CommentaryActions.Reporting). */
    val Reporting = ReportConfirmation

    /** Reports an item to the server as a flag of the given type. */
    object ReportConfirmation {
        /**
         * Asks "report for [reason]?" (unless [showConfirmation] is false), then flags the item on the
         * server and posts FLAGGED_ITEM; [onReport] or [onNotReport] is told which way it went.
         */
        fun showReportConfirmation(activity: FlipboardActivity, section: Section, item: FeedItem, reason: String, showConfirmation: Boolean,
                                   onReport: View.OnClickListener, onNotReport: View.OnClickListener) {
            // Without confirmation, the flag is sent at once, and onReport gets the window's decor
            // view as the clicked view.
            if (!showConfirmation) {
                flag(section, item, reason)
                onReport.onClick(activity.window.decorView)
                return
            }
            val dialog = ui.ActionDialog.create(activity)
            dialog.setHeaderText(activity.getString(R.string.report_confirm_format, reason))
            dialog.addOption(R.string.report) { event ->
                flag(section, item, reason)
                // onReport receives the view from the option's event.
                onReport.onClick(event.view)
            }
            // Only a cancel reaches onNotReport, again with the decor view.
            dialog.setOnCancelListener { onNotReport.onClick(activity.window.decorView) }
            dialog.show()
        }

        private fun flag(section: Section, item: FeedItem, reason: String) {
            // Prefers the social activity id over the item id, and the item's own report section
            // over the section's remote id. The request is subscribed with a silent observer and
            // no switch to the main thread, so its outcome is not shown.
            FlipboardManager.instance.flapClient.api
                .flagFeedItem(item.socialActivityId ?: item.id, item.sectionIdToReportWhenFlagged ?: section.remoteId, item.sourceURL, reason)
                .subscribeOn(Schedulers.io())
                .subscribe(observers.SilentObserver())
            // Posted right away, without waiting for the server, so listeners learn of the flag
            // before the request finishes.
            FlipboardManager.instance.user.itemEventBus.post(CurrentUser.ItemEvent(CurrentUser.EventType.FLAGGED_ITEM, item))
        }
    }

    /** Takes the item out of the magazine or group [section] on the server, then off the user's screens. */
    fun removeItem(activity: FlipboardActivity, item: FeedItem, section: Section) {
        // Uses the magazine target from the section's meta when it is set, otherwise the remote
        // id. A false success and a request error show the same error.
        FlipboardManager.instance.flapClient.contributorApi.removeItemFromMagazine(section.meta.magazineTarget ?: section.remoteId, item.id)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ result ->
                if (result.success) FlipboardManager.instance.user.eventBus.post(CurrentUser.ItemHiddenMessage(item))
                else activity.toaster.showError(activity.getString(R.string.remove_failed))
            }, { activity.toaster.showError(activity.getString(R.string.remove_failed)) })
    }

    /** Opens the flip composer on the item's caption in [section], to edit it. */
    fun editItem(item: FeedItem, section: Section, method: UsageEvent.MethodEventData, navFrom: String) {
        // Needs a FlipboardActivity in the foreground; otherwise the edit is dropped.
        val activity = common.AppStateHelper.currentActivity as? FlipboardActivity ?: return
        // The method is set on the flip usage event, and passing the item makes composeFlip treat
        // an OK result as an edit.
        composeFlip(activity, section, item.sourceURL, flipUsage(section, navFrom).set(UsageEvent.CommonEventData.method, method), item)
    }

    /** Opens the item's page in the browser. */
    fun openInBrowser(activity: FlipboardActivity, item: FeedItem) {
        // A null source URL opens nothing.
        activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(item.sourceURL ?: return)))
    }

    /** Likes or unlikes the item on the server; the item's state and counts follow at once. */
    fun toggleLike(activity: FlipboardActivity, section: Section, itemToLike: FeedItem, navFrom: String, authorizeBackTo: View?,
                   replaceStack: Boolean, usageFilter: UsageEvent.Filter?) {
        // Prefers socialActivityId; when both ids are null, nothing changes.
        val oid = itemToLike.socialActivityId ?: itemToLike.id ?: return
        // The like state and the views change before the request is made, so the UI updates at
        // once.
        val like = !itemToLike.isLiked
        itemToLike.setLiked(like)
        itemToLike.notifyCommentaryChanged()
        val api = FlipboardManager.instance.flapClient.api
        (if (like) api.likeItem(oid) else api.unlike(oid))
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({}, {
                // On error the previous state is restored and the views are told again; success
                // does nothing more.
                itemToLike.setLiked(!like)
                itemToLike.notifyCommentaryChanged()
            })
    }

    /** Shares the item's link through the system share sheet. */
    fun shareItem(activity: FlipboardActivity, itemToShare: FeedItem, section: Section?, navFrom: String, usageFilter: UsageEvent.Filter?,
                  shouldShowComment: Any?, shareOption: Any?, replaceStack: Boolean) {
        // Without a source URL nothing is shared.
        share(activity, itemToShare.title, itemToShare.sourceURL ?: return)
    }

    fun shareLink(activity: FlipboardActivity, linkItem: Any?, navFrom: String, usageFilter: UsageEvent.Filter?, feedUsageDetailsJSON: Any?) {
        // A section's share info carries its link as a string.
        val item = linkItem as? FeedItem
        // A FeedItem supplies title and URL; otherwise linkItem is used as the URL when it is a
        // String. A FeedItem without a URL, or any other type, returns.
        share(activity, item?.title, item?.sourceURL ?: linkItem as? String ?: return)
    }

    private fun share(activity: FlipboardActivity, title: String?, url: String) {
        val intent = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, url)
        // The subject is set only when there is a title.
        if (title != null) intent.putExtra(Intent.EXTRA_SUBJECT, title)
        activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.share_chooser_title)))
    }
}
