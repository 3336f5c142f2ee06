/*
 * Builds the item action menus for feeds: the overflow menu, the report and more-options dialogs,
 * the show-less dialog and the off-topic picker, all as ActionDialog instances. Each public entry
 * point logs a tap usage event, fills a dialog with options whose click handlers call the user
 * object or the API client, and logs a second event when the dialog is confirmed or cancelled. The
 * show-less flow keeps its choices in local sets and Ref boxes that row callbacks fill, and reads
 * them only when the confirm button is pressed. Hiding an item in the feed is driven by item
 * events posted on the user's item event bus, which createActionsSubscription listens to.
 */
package flipboard.gui.section

import android.content.DialogInterface
import android.view.View
import android.widget.TextView
import androidx.activity.viewModels
import callbacks.EmptyCallback
import core.R
import flipboard.activities.FlipboardActivity
import flipboard.model.FeedItem
import flipboard.model.FeedSectionLink
import flipboard.model.toValidSectionLink
import flipboard.service.ConfigService2
import flipboard.service.CurrentUser
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.CommentaryActions
import flipboard.util.ItemActions
import helpers.ClipboardUtils
import helpers.TextUtils
import helpers.ViewUtils
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.disposables.Disposable
import io.reactivex.rxjava3.schedulers.Schedulers
import kotlin.jvm.internal.Ref
import ui.ActionDialog
import ui.ItemPolicy
import ui.ItemTitles
import ui.LifecycleUtils
import ui.LinkText
import usage.UsageEvents

object FeedActionMenus {
    /**
     * Holds the remote id and display title of one related topic offered in the off-topic dialog.
     */
    class TopicRef(val remoteId: String, val title: String)

    /**
     * Returns the linkified "why you see this" text for an item, or null when there is nothing to
     * show; the overflow menu uses it as its header and passes it on to the show-less dialog.
     */
    fun getReasonText(activity: FlipboardActivity, item: FeedItem, section: Section, navFrom: String): CharSequence? {
        /**
         * Sections that hide item details and flint ads never get a reason header.
         */
        if (section.hidesItemDetails || item.flintAd != null) return null
        /**
         * The item's own reason wins; the section meta reason is used only when the item has none,
         * and a reason without text yields null.
         */
        val reason = item.reason ?: section.meta.reason ?: return null
        val text = reason.text ?: return null

        /**
         * Links that toValidSectionLink cannot convert are dropped by mapNotNull, so only valid
         * links are turned into tappable spans.
         */
        val validLinks = reason.sectionLinks?.mapNotNull { it.toValidSectionLink() }
        return LinkText.linkify(text, validLinks,
            ViewUtils.getColorCompat(activity, R.color.reason_text), null, true,
            SectionLinkOpenAction(activity, navFrom))
    }

    /**
     * Shows the list of report reasons for an item after logging tap_report; each option either
     * reports straight away or opens a follow-up dialog, and cancelling logs a failed report.
     */
    fun showReportDialog(activity: FlipboardActivity, feedItem: FeedItem, section: Section, navFrom: String,
                         usageFilter: UsageEvent.Filter? = null) {
        val ue = UsageEvents.create(UsageEvent.EventCategory.item, UsageEvent.EventAction.tap_report, section, feedItem, null)
        ue.set(UsageEvent.CommonEventData.nav_from, navFrom)
        if (usageFilter != null) ue.set(UsageEvent.CommonEventData.filter, usageFilter)
        ue.submit()

        val dialog = ActionDialog.create(activity)
        // The title is left off for hidden-detail sections and flint ads, the same cases where
        // getReasonText returns null.
        if (!section.hidesItemDetails && feedItem.flintAd == null) {
            dialog.setTitle(R.string.report_title)
        }

        // The off-topic option is offered only when the item has at least one related topic to
        // pick from.
        val topics = feedItem.relatedTopics.map { TopicRef(it.remoteid, it.title) }
        if (topics.isNotEmpty()) {
            dialog.addOption(R.string.report_off_topic) {
                showOffTopicDialog(activity, feedItem, section, navFrom, topics)
            }
        }
        // The paywall report is flagged at once, with type "paywall" and no confirmation step.
        if (!feedItem.paywall) {
            // This option is added only for items not already marked as paywalled.
            dialog.addOption(R.string.report_paywall) {
                PaywallReportAction(feedItem, section, navFrom, usageFilter)(it)
            }
        }
        dialog.addOption(R.string.report_spam) {
            reportItem(activity, feedItem, section, navFrom, "spam", "spam", usageFilter = usageFilter)
        }
        dialog.addOption(R.string.report_offensive) {
            OffensiveReportAction(activity, feedItem, section, navFrom, usageFilter)(it)
        }
        dialog.addOption(R.string.report_misleading) {
            reportItem(activity, feedItem, section, navFrom, "misleading", "misleading", usageFilter = usageFilter)
        }
        dialog.addOption(R.string.report_harmful) {
            reportItem(activity, feedItem, section, navFrom, "harmful", "harmful", usageFilter = usageFilter)
        }
        dialog.addOption(R.string.report_nsfw, onClick = NsfwReportAction(activity, feedItem, section, navFrom, usageFilter))
        dialog.addOption(R.string.report_objectionable, onClick = ObjectionableReportAction(activity, feedItem, section, navFrom, usageFilter))
        dialog.addOption(R.string.report_intrusive_ads, onClick = IntrusiveAdsReportAction(activity, feedItem, section, navFrom, usageFilter))
        dialog.addOption(R.string.report_infringement) {
            ItemReportAction(activity, feedItem, section, navFrom, usageFilter)(it)
        }

        // Backing out of the dialog without choosing anything counts as a report with success 0
        // and no target id.
        dialog.setOnCancelListener { onReportDialogDismissed(feedItem, section, navFrom, usageFilter, it) }
        dialog.show()
    }

    /**
     * Cancel handler for the report dialog; the DialogInterface argument is not used.
     */
    private fun onReportDialogDismissed(
        feedItem: FeedItem,
        section: Section,
        navFrom: String,
        usageFilter: UsageEvent.Filter?,
        it: DialogInterface
    ) {
        logReportEvent(feedItem, section, success = false, targetId = null, navFrom = navFrom, usageFilter = usageFilter)
    }

    /**
     * Submits the item "report" usage event; success is sent as 1 or 0, and nav_from and target_id
     * are set even when null, while the filter is added only when present.
     */
    internal fun logReportEvent(
        feedItem: FeedItem, section: Section, success: Boolean,
        targetId: String?, navFrom: String?, usageFilter: UsageEvent.Filter?
    ) {
        val ue = UsageEvents.create(UsageEvent.EventCategory.item, UsageEvent.EventAction.report, section, feedItem, null)
        ue.set(UsageEvent.CommonEventData.success, if (success) 1 else 0)
        ue.set(UsageEvent.CommonEventData.nav_from, navFrom)
        ue.set(UsageEvent.CommonEventData.target_id, targetId)
        if (usageFilter != null) ue.set(UsageEvent.CommonEventData.filter, usageFilter)
        ue.submit()
    }

    /**
     * Asks for confirmation and reports [feedItem] for [reason], logging the outcome under [usageType].
     */
    internal fun reportItem(activity: FlipboardActivity, feedItem: FeedItem, section: Section, navFrom: String,
                           reason: String, usageType: String, showConfirmation: Boolean = true,
                           usageFilter: UsageEvent.Filter? = null) {
        // The usageType string becomes the logged target id, so a "spam" report logs target_id
        // "spam" with success 1 when confirmed and success 0 when declined.
        val onReport = View.OnClickListener { view -> onReportClicked(feedItem, section, usageType, navFrom, usageFilter, view) }
        val onNotReport = View.OnClickListener { view -> onNotReportClicked(feedItem, section, usageType, navFrom, usageFilter, view) }
        CommentaryActions.Reporting.showReportConfirmation(activity, section, feedItem, reason, showConfirmation, onReport, onNotReport)
    }

    /**
     * Fills the dialog with the granular show-less rows and installs the confirm handler that
     * applies every choice at once. The Ref boxes and sets are shared with the row callbacks and
     * the load callbacks, which write into them; the confirm handler reads them later.
     */
    private fun ActionDialog.addLessLikeThisOptions(activity: FlipboardActivity, feedItem: FeedItem, section: Section, navFrom: String) {
        val selectedSubsections = LinkedHashSet<FeedSectionLink>()
        val topicsToMute = LinkedHashSet<FeedSectionLink>()
        val followedSections = LinkedHashSet<Section>()
        val selectedTopics = LinkedHashSet<FeedSectionLink>()
        val isMuteAuthor = Ref.BooleanRef()
        val isMuteDomain = Ref.BooleanRef()
        // A board version of -1 means no board version is known yet; a board update is sent only
        // once a callback has set a real version and a board id.
        val boardVersion = Ref.IntRef().apply { element = -1 }
        val matchedBoardId = Ref.ObjectRef<String?>()

        val reason = feedItem.reason
        val sectionLinks = reason?.sectionLinks
        // A board link in the reason triggers the board lookup path below, but board links are
        // never shown as rows themselves.
        val hasTopic = sectionLinks?.any { it.feedType == "topic" } ?: false
        val boardLink = sectionLinks?.firstOrNull { it.feedType == "board" }
        val displayedSectionLinks = sectionLinks?.filter { it.feedType != "board" } ?: emptyList()

        // Adds the section, related topic and mute rows
        fun addOptions(showTopicMute: Boolean) {
            // Local helper for the plain path; it passes false for the mute flag so topic rows
            // show no mute button.
            bindTopicOptions(displayedSectionLinks, activity, this, feedItem, selectedTopics, topicsToMute, followedSections, isMuteDomain, isMuteAuthor, showTopicMute)
        }

        // With both a board link and a topic in the reason, the user's boards are loaded first so
        // the callback can find the matching board and its version before rows depend on them.
        if (boardLink != null && hasTopic) {
            setLoading(true)
            ViewUtils.observeOnMain(ViewUtils.subscribeOnIo(FlipboardManager.instance.flapClient.userBoards()))
                .doOnNext(BoardsLinkLoadCallback(this, boardVersion, matchedBoardId, displayedSectionLinks, boardLink, activity, followedSections, selectedSubsections))
                .observeOn(AndroidSchedulers.mainThread())
                .doFinally {
                    setLoading(false)
                    // Runs after the load ends either way, so the related topic and mute rows are
                    // still added when the request fails; topic mute buttons appear only if a
                    // board version and id were found.
                    addRelatedTopicOptions(
                        activity, this, feedItem,
                        selectedTopics, topicsToMute, displayedSectionLinks,
                        boardVersion.element != -1 && matchedBoardId.element != null
                    )
                    // Passes false for isSmallOption, so the mute choice is shown as a full custom
                    // row with a toggle button.
                    addMuteOptions(activity, this, feedItem, false, TwoFlagSetter(isMuteDomain, isMuteAuthor))
                }
                .subscribe(EmptyCallback())
        } else if (FlipboardManager.instance.isBoardCustomizationEnabled) {
            // With board customization on, the section's own board info is loaded and the callback
            // adds the rows once it arrives.
            setLoading(true)
            val boardInfo = FlipboardManager.instance.flapClient.api.getBoards(section.boardId)
            ViewUtils.observeOnMain(ViewUtils.subscribeOnIo(boardInfo))
                // The section's own board id is kept, so topic mute buttons show whenever the
                // section is a board.
                .doOnNext(SectionVersionLoadCallback(this, matchedBoardId, section, boardVersion, displayedSectionLinks, activity, feedItem,
                    selectedTopics, topicsToMute, followedSections, isMuteDomain, isMuteAuthor))
                .observeOn(AndroidSchedulers.mainThread())
                .doFinally { setLoading(false) }
                .subscribe(EmptyCallback())
        } else {
            // Without board data, the rows are added at once and no board update can happen on
            // confirm.
            addOptions(false)
        }

        // Applies all selections in a fixed order: board update, unfollows, topic negative
        // preferences, logging, mutes, the url preference, and finally the DISINTEREST event
        // before the dialog closes.
        setOnConfirmClickListener {
            val boardId = matchedBoardId.element
            // Example: a matched board "b1" at version 3 with one subsection chosen sends
            // updateBoardRemovalAndExclusion("b1", [id], [], 3); with nothing chosen no request is
            // made.
            if (boardVersion.element != -1 && boardId != null) {
                val subsectionIds = selectedSubsections.map { it.remoteid }
                val topicsToRemove = topicsToMute.map { it.remoteid }
                if (subsectionIds.isNotEmpty() || topicsToRemove.isNotEmpty()) {
                    val boardUpdate = FlipboardManager.instance.flapClient.api
                        .updateBoardRemovalAndExclusion(boardId, subsectionIds, topicsToRemove, boardVersion.element)
                    ViewUtils.subscribeOnIo(boardUpdate).subscribe(EmptyCallback())
                }
            }
            // Each section picked through a section row is unfollowed with this dialog's nav_from
            // and its ad unfollow metric values.
            for (followedSection in followedSections) {
                val user = FlipboardManager.instance.user
                user.unfollowSection(followedSection, true, navFrom, followedSection.adMetricValues?.unfollow, null)
            }
            // Each selected topic gets a "topic" negative preference scoped to the current
            // section, with the current time; the result is not inspected.
            for (topic in selectedTopics) {
                val request = FlipboardManager.instance.flapClient.api
                    .setNegativePreference("topic", topic.remoteid, section.remoteId, System.currentTimeMillis(), false)
                ViewUtils.subscribeOnIo(request).subscribe(EmptyCallback())
            }
            val targetIds = selectedTopics.joinToString(",")
            // The not_interesting event is always logged on confirm, with success true only when
            // at least one topic was selected.
            logShowLess(feedItem, section, selectedTopics.isNotEmpty(), "not_interesting", targetIds, navFrom)

            if (isMuteDomain.element) {
                logShowLess(feedItem, section, true, "mute_domain", null, navFrom)
                FlipboardManager.instance.user.muteDomain(feedItem.sourceDomain)
            }
            if (isMuteAuthor.element) {
                muteAuthor(feedItem, section, navFrom)
            }

            // The item's source url is always sent as a negative preference on confirm, even when
            // no row was selected.
            FlipboardManager.instance.flapClient.api
                .setNegativePreference("url", feedItem.sourceURL, section.remoteId, System.currentTimeMillis(), false)
                .subscribeOn(Schedulers.io())
                .subscribe(EmptyCallback())
            // The DISINTEREST event is what hides the item: its pages are built again with the
            // placeholder (CurrentUser posts ItemChangedMessage).
            FlipboardManager.instance.user.itemEventBus.post(CurrentUser.ItemEvent(CurrentUser.ItemEventType.DISINTEREST, feedItem))
            // Dismissing after posting the event keeps the dialog open until every request has
            // been started.
            dismiss()
        }
    }

    /**
     * Adds the show-less rows: one per followed section among [links] (chosen ones go into
     * [selectedSections]), one per related topic not already shown (into [selectedLinks], and
     * [mutedLinks] when its mute button, shown only with [showMute], is on), and the mute row,
     * whose choice goes into [isMuteDomain] and [isMuteAuthor].
     */
    internal fun bindTopicOptions(links: List<FeedSectionLink>, activity: FlipboardActivity, dialog: ActionDialog, item: FeedItem,
                                  selectedLinks: MutableSet<FeedSectionLink>, mutedLinks: MutableSet<FeedSectionLink>,
                                  selectedSections: MutableSet<Section>, isMuteDomain: Ref.BooleanRef, isMuteAuthor: Ref.BooleanRef,
                                  showMute: Boolean) {
        // One unfollow row per displayed link, but addSectionRow skips links whose section the
        // user does not have.
        for (link in links) {
            addSectionRow(activity, dialog, selectedSections, link)
        }
        // The same links are passed as the already-shown list, so related topics that match a
        // displayed link by remote id get no second row.
        addRelatedTopicOptions(activity, dialog, item, selectedLinks, mutedLinks, links, showMute)
        addMuteOptions(activity, dialog, item, false, TwoFlagAssigner(isMuteDomain, isMuteAuthor))
    }

    /**
     * Shows the show-less dialog after logging tap_show_less; [header] is usually the reason text
     * from the overflow menu. Cancelling logs a show_less event with success false.
     */
    fun showLessDialog(activity: FlipboardActivity, feedItem: FeedItem, section: Section, header: CharSequence?,
                       navFrom: String, usageFilter: UsageEvent.Filter? = null) {
        val ue = UsageEvents.create(UsageEvent.EventCategory.item, UsageEvent.EventAction.tap_show_less, section, feedItem, null)
        ue.set(UsageEvent.CommonEventData.nav_from, navFrom)
        if (usageFilter != null) ue.set(UsageEvent.CommonEventData.filter, usageFilter)
        ue.submit()

        val dialog = ActionDialog.create(activity)

        if (header != null) {
            dialog.setHeaderText(header)
        }

        // The granular rows need both the global less-like-this switch and section support;
        // otherwise only a mute row is offered.
        if (FlipboardManager.instance.isLessLikeThisEnabled && section.supportsLessLikeThis) {
            // granular options to muting items, authors, and domains
            dialog.addLessLikeThisOptions(activity, feedItem, section, navFrom)
        } else {
            // Local flags hold the row's latest toggle state until confirm; the mute callback sets
            // both at once, and only one mute row exists, so the other flag stays false.
            var isMuteDomain = false
            var isMuteAuthor = false
            addMuteOptions(activity, dialog, feedItem, false) { muteDomain, muteAuthor ->
                isMuteDomain = muteDomain
                isMuteAuthor = muteAuthor
            }
            // Confirm applies only the mutes that are toggled on; with neither on, it just
            // dismisses.
            dialog.setOnConfirmClickListener {
                if (isMuteDomain) {
                    logShowLess(feedItem, section, true, "mute_domain", null, navFrom)
                    FlipboardManager.instance.user.muteDomain(feedItem.sourceDomain)
                }
                if (isMuteAuthor) {
                    muteAuthor(feedItem, section, navFrom)
                }
                dialog.dismiss()
            }
        }

        dialog.setOnCancelListener { logShowLess(feedItem, section, false, "show_less", null, navFrom) }
        dialog.show()
    }

    /**
     * Submits a show_less usage event whose method names the choice made, such as "mute_domain",
     * "off_topic" or "not_interesting".
     */
    fun logShowLess(
            feedItem: FeedItem, section: Section, success: Boolean, method: String, targetId: String?,
            navFrom: String?, usageFilter: UsageEvent.Filter? = null) {
        val ue = UsageEvents.create(UsageEvent.EventCategory.item, UsageEvent.EventAction.show_less, section, feedItem, null)
        ue.set(UsageEvent.CommonEventData.success, if (success) 1 else 0)
        ue.set(UsageEvent.CommonEventData.method, method)
        ue.set(UsageEvent.CommonEventData.nav_from, navFrom)
        // An empty target id is treated like null and not sent, so a confirm with no selected
        // topics logs no target_id.
        if (targetId != null && !targetId.isEmpty()) {
            ue.set(UsageEvent.CommonEventData.target_id, targetId)
        }
        if (usageFilter != null) {
            ue.set(UsageEvent.CommonEventData.filter, usageFilter)
        }
        ue.submit()
    }

    /**
     * Mute the author of given [feedItem] and log corresponding usage event.
     */
    private fun muteAuthor(feedItem: FeedItem, section: Section, navFrom: String, usageFilter: UsageEvent.Filter? = null) {
        // A link is built from the item's own author fields when it has a service and a username
        // or user id; otherwise the item's author section link is used.
        val author = if (feedItem.service != null && (feedItem.authorUsername != null || feedItem.userid != null)) {
            FeedSectionLink().apply {
                userID = feedItem.userid
                username = feedItem.authorUsername
                title = feedItem.authorDisplayName
                service = feedItem.service
            }
        } else feedItem.authorSectionLink
        // When no author link can be found nothing is muted and nothing is logged.
        if (author != null) {
            FlipboardManager.instance.user.muteAuthor(author)
            val userID = author.userID
            // Muting also unfollows the author's profile section, found by its derived section id,
            // if the user is subscribed to it.
            if (userID != null) {
                val authorSection = FlipboardManager.instance.user.getSectionById(Section.authorSectionId(userID))
                if (authorSection != null && authorSection.isSubscribed) {
                    FlipboardManager.instance.user.unfollowSection(authorSection, true, navFrom, null, null)
                }
            }
            // Logs with the mute_profile method name and the caller's nav_from and filter.
            logShowLess(feedItem, section, true, UsageEvent.MethodEventData.mute_profile.name, null, navFrom, usageFilter)
        }
    }

    internal fun showMoreOptions(activity: FlipboardActivity, feedItem:
    FeedItem, section: Section, navFrom: String, usageFilter: UsageEvent.Filter?) {
        val dialog = ActionDialog.create(activity)
        dialog.addOption(R.string.report_copyright) {
            CopyrightReportAction(feedItem, section, navFrom, usageFilter, activity)(it)
        }
        dialog.addOption(R.string.report_trademark) {
            TrademarkReportAction(feedItem, section, navFrom, usageFilter, activity)(it)
        }
        // Cancel handler for this dialog; the DialogInterface argument is not used.
        dialog.setOnCancelListener { onMoreOptionsDismissed(feedItem, section, navFrom, usageFilter, it) }
        dialog.show()
    }

    private fun onMoreOptionsDismissed(
        feedItem: FeedItem,
        section: Section,
        navFrom: String,
        usageFilter: UsageEvent.Filter?,
        it: DialogInterface
    ) {
        logReportEvent(feedItem, section, success = false, targetId = null, navFrom = navFrom, usageFilter = usageFilter)
    }

    /**
     * For a given item, display the contextual overflow menu, allowing for options like:
     * like, show less, pin, flip, share, view on web, copy link and report.
     */
    @JvmStatic
    fun showOverflowMenu(
            activity: FlipboardActivity, anchor: View, item: FeedItem,
            section: Section, flipButton: View?, flipLabel: View?, musicBarStop: Int,
            showLike: Boolean, showFlip: Boolean,
            allowCommentary: Boolean, isModularLayout: Boolean, replaceStack: Boolean,
            usageFilter: UsageEvent.Filter?) {
        // This nav_from value is passed to every action opened from this menu; the inline mute
        // options log "layout_overflow_root" instead, which tells them apart from mutes chosen in
        // the nested show-less dialog.
        val layoutOverflowNavFrom = "layout_overflow"
        // The viewModels delegate is lazy, so the view model is obtained only when a like, flip or
        // share option is clicked.
        val actionsViewModel by activity.viewModels<FeedActionsViewModel>()
        UsageEvents.create(UsageEvent.EventCategory.item, UsageEvent.EventAction.tap_item_overflow, section, item, null)
                .submit()
        val dialog = ActionDialog.create(activity)

        // The same reason text serves as this menu's header and is passed to the show-less dialog
        // as its header.
        val reason = getReasonText(activity, item, section, layoutOverflowNavFrom)
        if (reason != null) {
            dialog.setHeaderText(reason)
        }

        val instance = FlipboardManager.instance
        val canLikeUnauthenticated = !instance.user.isAnonymous
        // Like needs the caller's showLike flag, a likeable item and a signed-in user; the label
        // and icon reflect the current like state.
        if (showLike && item.isLikeable() && canLikeUnauthenticated) {
            val isLiked = item.isLiked
            dialog.addOption(if (isLiked) R.string.unlike else R.string.like,
                iconResId = if (isLiked) R.drawable.ic_liked else R.drawable.ic_like,
                iconTint = if (isLiked) android.R.color.transparent else 0) {
                actionsViewModel.toggleLike(FeedActionContext(
                        activity, section, layoutOverflowNavFrom, usageFilter = usageFilter),
                        LikeActionInfo.Params(item, anchor))
            }
        }
        // Not available for flint ads.
        if (item.flintAd == null) {
            // Since && binds tighter than ||, the show-less options appear either when
            // less-like-this is enabled and supported by the section, or when the item can be
            // muted.
            if (instance.isLessLikeThisEnabled && section.supportsLessLikeThis || item.canMute) {
                dialog.addOption(R.string.show_less, iconResId = R.drawable.ic_show_less) {
                    showLessDialog(activity, item, section, reason, layoutOverflowNavFrom, usageFilter)
                }
                // The small mute option acts on click right away, with no confirm step, and logs
                // under the layout_overflow_root nav_from.
                addMuteOptions(activity, dialog, item, isSmallOption = true) { isMuteDomain, isMuteAuthor ->
                    if (isMuteDomain) {
                        logShowLess(item, section, true, "mute_domain", null, "layout_overflow_root", usageFilter)
                        FlipboardManager.instance.user.muteDomain(item.sourceDomain)
                    }
                    if (isMuteAuthor) {
                        muteAuthor(item, section, "layout_overflow_root", usageFilter)
                    }
                }
            }
        }
        // Pinning is offered only when the config flag is on, the section is a magazine and the
        // user can edit it; the label toggles between pin and unpin.
        if (ConfigService2.config().enableVenetiaMagazineAdvancement && section.isMagazine && section.canBeEditedBy(instance.user)) {
            dialog.addOption(if (item.pinned) R.string.unpin else R.string.pin,
                    iconResId = if (item.pinned) R.drawable.ic_unpin else R.drawable.ic_pin) {
                val callback = PinItemCallback(item, section, activity)
                // Pinning needs the item id, while unpinning needs only the magazine target.
                if (!item.pinned) {
                    FlipboardManager.instance.user.pinItem(section.meta.magazineTarget, item.id, callback)
                } else {
                    FlipboardManager.instance.user.unpinItem(section.meta.magazineTarget, callback)
                }
            }
        }
        // Flip needs both the caller's flag and a shareable url; this option dismisses the menu
        // itself after handing off to the view model.
        if (showFlip && item.canShareUrl()) {
            dialog.addOption(R.string.flip, iconResId = R.drawable.ic_flip) {
                actionsViewModel.handleFlip(
                        FeedActionContext(activity, section, layoutOverflowNavFrom, usageFilter = usageFilter),
                    FlipActionInfo.Params(item, flipButton, flipLabel = flipLabel, musicBarStop = musicBarStop))
                dialog.dismiss()
            }
        }
        // Share reuses allowCommentary as its switch and passes replaceStack through to the share
        // action.
        if (allowCommentary && item.canShareUrl()) {
            dialog.addOption(R.string.share, iconResId = R.drawable.ic_share) {
                actionsViewModel.onShare(
                        FeedActionContext(activity, section, layoutOverflowNavFrom, usageFilter = usageFilter, replaceStack = replaceStack),
                        ShareActionInfo.Params(item))
            }
        }
        // Opens the item in the browser, then logs tap_view_on_web with the item's service and
        // this menu's nav_from.
        dialog.addOption(R.string.view_on_web, iconResId = R.drawable.ic_web) {
            CommentaryActions.openInBrowser(activity, item)
            val event = UsageEvents.create(UsageEvent.EventCategory.item, UsageEvent.EventAction.tap_view_on_web, section, item, item.service)
            event.set(UsageEvent.CommonEventData.nav_from, layoutOverflowNavFrom)
            if (usageFilter != null) {
                event.set(UsageEvent.CommonEventData.filter, usageFilter)
            }
            event.submit()
        }
        // Copies the item's source url to the clipboard and confirms with a toast.
        dialog.addOption(R.string.copy_link, iconResId = R.drawable.ic_copy_link) {
            ClipboardUtils.copyToClipboard(activity, item.sourceURL)
            activity.toaster.showMessage(activity.getString(R.string.link_copied))
        }
        // ItemPolicy decides whether the extra item action is offered for this item.
        if (ItemPolicy.isAvailable(item)) {
            dialog.addOption(R.string.item_action, iconResId = R.drawable.ic_item_action) {
                ItemActions.perform(activity, item, section)
            }
        }

        // Report is always offered and opens the full report dialog.
        dialog.addOption(R.string.report, iconResId = R.drawable.ic_report) {
            showReportDialog(activity, item, section, layoutOverflowNavFrom, usageFilter)
        }

        // Editing rights on the section and authorship of the item each allow removal, but only
        // when a commentary entry is found for the item in this section.
        val isCommentaryForSection = section.canBeEditedBy(instance.user)
        val ownsCommentary = item.isAuthor(instance.user)
        val commentary = ItemTitles.findCommentary(section, item)
        if (isCommentaryForSection || ownsCommentary) {
            if (commentary != null) {
                dialog.addOption(if (section.isGroup) R.string.remove_from_group else R.string.remove_from_magazine,
                        iconResId = R.drawable.ic_remove) {
                    CommentaryActions.removeItem(activity,
                            item, section)
                }

                // Editing needs section edit rights, not just authorship, and is never offered for
                // status items.
                if (isCommentaryForSection && !item.isStatus()) {
                    dialog.addOption(R.string.edit_item, iconResId = R.drawable.ic_edit) {
                        CommentaryActions.editItem(item, section,
                                    UsageEvent.MethodEventData.overflow_menu,
                                    layoutOverflowNavFrom)
                    }
                }
            }
        }

        dialog.show()
    }

    /**
     * Adds a mute row for the item's domain when the item can be muted, or else for its author if
     * enough author data exists; [onClick] receives the domain and author flags, at most one of
     * which is ever true. With [isSmallOption] the row is a plain text option, otherwise a custom
     * row with a mute toggle.
     */
    private fun addMuteOptions(activity: FlipboardActivity, dialog:
    ActionDialog, feedItem: FeedItem, isSmallOption: Boolean,
                                       onClick: (isMuteDomain: Boolean, isMuteAuthor: Boolean) ->
                                       Unit) {
        if (feedItem.canMute) {
            val nameText = TextUtils.format(activity.getString(R.string.mute_domain, feedItem.sourceDomain))
            // The small text option is wrapped by TruePairDispatcher, while the custom row reports
            // the toggle state as the domain flag.
            if (isSmallOption) {
                dialog.addTextOption(nameText, icon = ViewUtils.getDrawableCompat(activity, R.drawable.ic_mute), onClick = TruePairDispatcher(onClick))
            } else {
                dialog.addCustomView(createTopicView(activity, dialog, nameText, R.string.mute, R.string.muted,
                    actionButtonClicked = { isSelected -> onClick(isSelected, false) }))
            }
        } else {
            // Author muting is the fallback only when the domain cannot be muted.
            val fsl = feedItem.authorSectionLink
            val name: String?
            val canMute: Boolean
            // The item's own fields win when it has a display name, a service and a username or
            // user id; otherwise the author section link must pass the same checks.
            if (feedItem.authorDisplayName != null && feedItem.service != null &&
                    (feedItem.authorUsername != null || feedItem.userid != null)) {
                name = feedItem.authorDisplayName
                canMute = true
            } else if (fsl != null) {
                name = fsl.authorDisplayName
                canMute = name != null && fsl.service != null && (fsl.authorUsername != null || fsl.userID != null)
            } else {
                name = null
                canMute = false
            }
            // Without a usable author name no row is added at all, so the dialog may end up with
            // no mute option.
            if (canMute) {
                val text = activity.getString(R.string.mute_domain, name)
                if (isSmallOption) {
                    dialog.addTextOption(text, icon = ViewUtils.getDrawableCompat(activity, R.drawable.ic_mute)) {
                        onClick(false, true)
                    }
                } else {
                    dialog.addCustomView(createTopicView(activity, dialog, text, R.string.mute, R.string.muted,
                        actionButtonClicked = { isSelected -> onClick(false, isSelected) }))
                }
            }
        }
    }

    /**
     * Adds one custom row per related topic that is not already shown; selecting a row adds it to
     * [topicRef] and clearing removes it, and the mute button, when visible, does the same for
     * [mutedTopics]. [isSmallOption] is passed on as createTopicView's isSectionItem, which
     * controls that mute button.
     */
    private fun addRelatedTopicOptions(activity: FlipboardActivity, dialog: ActionDialog,
                                       feedItem: FeedItem,
                                       topicRef: MutableSet<FeedSectionLink>,
                                       mutedTopics: MutableSet<FeedSectionLink>,
                                       alreadyMutedTopics: List<FeedSectionLink>,
                                       isSmallOption: Boolean) {
        val relatedTopics = feedItem.relatedTopics
        // Topics are compared by remote id, so with related topics a and b and b already listed,
        // only a gets a row.
        val notAlreadyMutedRelatedTopics = relatedTopics.mapNotNull { if (alreadyMutedTopics.none { am -> am.remoteid == it.remoteid }) it else null }
        notAlreadyMutedRelatedTopics.forEach { topic ->
            dialog.addCustomView(createTopicView(activity, dialog, LinkText.formatTitle(topic.title), R.string.topic_less, R.string.topic_less_selected,
                isSmallOption,
                actionButtonClicked = { isSelected -> if (isSelected) topicRef.add(topic) else topicRef.remove(topic) },
                onMuteToggled = { isSelected -> if (isSelected) mutedTopics.add(topic) else mutedTopics.remove(topic) }))
        }
    }

    /**
     * Adds an unfollow row for a section link, but only if the user has a section with the same
     * remote id.
     */
    internal fun addSectionRow(activity: FlipboardActivity, dialog: ActionDialog,
                              sectionsToUnfollow: MutableSet<Section>, feedSectionLink: FeedSectionLink) {
        val curSection = FlipboardManager.instance.user.sections.firstOrNull { it.remoteId == feedSectionLink.remoteid }
        if (curSection != null) {
            val isFollowing = curSection.isFollowing
            // Followed sections get the formatted title; others show the plain link title.
            val title: CharSequence = if (isFollowing) LinkText.formatTitle(feedSectionLink.title) else feedSectionLink.title
            dialog.addCustomView(createTopicView(activity, dialog,
                title, R.string.section_unfollow, R.string.section_unfollow_selected,
                actionButtonClicked = SectionToggleCallback(sectionsToUnfollow, curSection)))
        }
    }

    /**
     * Lets the user pick one or more related topics the item is off-topic for; options stay open
     * on click and the choice is applied on confirm.
     */
    private fun showOffTopicDialog(activity: FlipboardActivity, feedItem: FeedItem,
                                   section: Section, navFrom: String,
                                   topicRefs: List<TopicRef>) {
        val selectedTopics = LinkedHashSet<TopicRef>()
        val dialog = ActionDialog.create(activity)
        dialog.setTitle(R.string.off_topic_title)

        topicRefs.forEach { topic ->
            val text = TextUtils.format(activity.resources.getString(R.string.off_topic_format, topic.title))
            dialog.addTextOption(text, dismissOnClick = false) {
                // add returns false when the topic is already chosen, so a second tap removes it
                // again.
                if (!selectedTopics.add(topic)) selectedTopics.remove(topic)
            }
        }

        // Nothing is sent until confirm; closing the dialog otherwise leaves no event or request.
        dialog.setOnConfirmClickListener { onOffTopicConfirmed(selectedTopics, feedItem, section, navFrom, dialog, it) }
        dialog.show()
    }

    /**
     * Applies the off-topic choice: logs it, flags the item once per selected topic, and hides the
     * item when at least one topic was chosen.
     */
    private fun onOffTopicConfirmed(
            selectedTopics: MutableSet<TopicRef>,
            feedItem: FeedItem,
            section: Section,
            navFrom: String,
            dialog: ActionDialog,
            it: View
    ) {
        // Topic titles joined by commas become the target id, so choosing two topics logs "A,B"
        // with success true; with none, the empty string is not sent.
        val topicTitles = selectedTopics.map { it.title }.joinToString(",")
        logShowLess(feedItem, section, !selectedTopics.isEmpty(), "off_topic", topicTitles, navFrom)

        // Group sections flag with type "reportGroupPost", others with "offtopic"; each request
        // runs on the IO scheduler and its result is not inspected.
        selectedTopics.forEach { topic ->
            val type = if (section.isGroup) "reportGroupPost" else "offtopic"
            val request = FlipboardManager.instance.flapClient.api.flagFeedItem(feedItem.socialActivityId, topic.remoteId, feedItem.sourceURL, type)
            ViewUtils.subscribeOnIo(request).subscribe(EmptyCallback())
        }
        // The OFF_TOPIC event is what makes listeners from createActionsSubscription hide the
        // item.
        if (!selectedTopics.isEmpty()) {
            FlipboardManager.instance.user.itemEventBus.post(CurrentUser.ItemEvent(CurrentUser.ItemEventType.OFF_TOPIC, feedItem))
        }
        dialog.dismiss()
    }

    /**
     * Logs a confirmed report, using [targetId] as the reason logged; the view is not used.
     */
    private fun onReportClicked(
            feedItem: FeedItem,
            section: Section,
            targetId: String,
            navFrom: String,
            usageFilter: UsageEvent.Filter?,
            @Suppress("UNUSED_PARAMETER") v: View
    ) = logReportEvent(feedItem, section, success = true, targetId = targetId, navFrom = navFrom, usageFilter = usageFilter)

    /**
     * Logs a declined report with the same target id and success 0.
     */
    private fun onNotReportClicked(
            feedItem: FeedItem,
            section: Section,
            targetId: String,
            navFrom: String,
            usageFilter: UsageEvent.Filter?,
            @Suppress("UNUSED_PARAMETER") v: View
    ) = logReportEvent(feedItem, section, success = false, targetId = targetId, navFrom = navFrom, usageFilter = usageFilter)

    /**
     * Toggles the mute button of a topic row, swaps its label, and passes the new state to
     * [onMuteToggled] when one is given.
     */
    private fun onMuteClicked(
            muteButton: TextView,
            activity: FlipboardActivity,
            onMuteToggled: ((Boolean) -> Unit)?,
            @Suppress("UNUSED_PARAMETER") view: View
    ) {
        // The view's selected state is the only record of the toggle, so the label and callback
        // always follow it.
        muteButton.isSelected = !muteButton.isSelected
        muteButton.text = activity.getString(if (muteButton.isSelected) R.string.muted else R.string.mute)
        onMuteToggled?.invoke(muteButton.isSelected)
    }

    /**
     * Toggles a topic row's selected state, recolors the name and swaps the button label before
     * telling [actionButtonClicked] the new state.
     */
    private fun onSelectClicked(
            customView: View,
            nameTextView: TextView,
            activity: FlipboardActivity,
            actionButton: TextView,
            followActionTextRes: Int,
            unfollowActionTextRes: Int,
            actionButtonClicked: (isSelected: Boolean) -> Unit,
            @Suppress("UNUSED_PARAMETER") view: View
    ) {

        // Selection is stored on the row view itself, so repeated taps alternate between selected
        // and cleared.
        customView.isSelected = customView.isSelected().not()
        val selected = customView.isSelected
        nameTextView.setTextColor(if (selected) ViewUtils.getThemeColor(activity, R.attr.textColorSelected) else ViewUtils.getColorCompat(activity, R.color.reason_text))
        // createTopicView passes its selected label as followActionTextRes, so a selected row
        // shows the selected label and a cleared row shows the unselected one again.
        actionButton.text = activity.resources.getString(if (!selected) unfollowActionTextRes else followActionTextRes)
        actionButtonClicked(selected)
    }

    /**
     * Hides [contentView] when a disinterest or off-topic event arrives on the user's item event
     * bus; the subscription is tied to the activity's lifecycle and the Disposable is returned so
     * the caller can end it earlier.
     */
    fun createActionsSubscription(activity: FlipboardActivity, contentView: View): Disposable {
        val user = FlipboardManager.instance.user
        return LifecycleUtils.bindToLifecycle(user.itemEventBus.events(), activity)
            .subscribe { itemEvent ->
                when (itemEvent.type) {
                    // The event's item is not compared with the shown one, so any event of these
                    // two types hides the view.
                    CurrentUser.ItemEventType.DISINTEREST,
                    CurrentUser.ItemEventType.OFF_TOPIC -> {
                        contentView.visibility = View.GONE
                    }
                    else -> Unit
                }
            }
    }

    /**
     * Inflates one show-less row with a name, a select button and an optional mute button, and
     * wires both buttons to the toggle helpers above; the caller adds the returned view to the
     * dialog.
     */
    internal fun createTopicView(activity: FlipboardActivity, dialog: ActionDialog,
                                text: CharSequence, unselectedRes: Int,
                                selectedRes: Int,
                                isSectionItem: Boolean = false,
                                actionButtonClicked: (isSelected: Boolean) -> Unit,
                                onMuteToggled: ((Boolean) -> Unit)? = null): View {
        // Setup the description row
        val customView = dialog.inflate(R.layout.less_like_this_topic_row)
        // The row starts unselected, so the name keeps its layout color until the first tap.
        val nameTextView = customView.findViewById<TextView>(R.id.topic_name)
        nameTextView.text = text
        val muteButton = customView.findViewById<TextView>(R.id.topic_disinterest_topic_mute)
        // The mute button is shown only when board customization is on and the caller asks for it
        // through isSectionItem; otherwise it is hidden and gets no click listener.
        if (FlipboardManager.instance.isBoardCustomizationEnabled && isSectionItem) {
            muteButton.setOnClickListener { view -> onMuteClicked(muteButton, activity, onMuteToggled, view) }
            muteButton.visibility = View.VISIBLE
        } else {
            muteButton.visibility = View.GONE
        }

        // Set up the action button to be selected or deselected on clicked
        val actionButton = customView.findViewById<TextView>(R.id.topic_select)
        // The button starts with the unselected label; the two label ids are passed on so each tap
        // can swap between them.
        actionButton.setText(unselectedRes)
        actionButton.setOnClickListener { view ->
            onSelectClicked(customView, nameTextView, activity, actionButton,
                    selectedRes, unselectedRes, actionButtonClicked, view)
        }

        return customView
    }

}
