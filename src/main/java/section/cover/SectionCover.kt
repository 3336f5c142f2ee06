/*
 * Shows a section's cover as a feed item view, with a background image, title, subtitle,
 * contributor names and avatars, follow, subscribe, invite and accept-invite buttons, and a
 * like/comment/flip/share action bar. bind fills the view from a cover section and an item,
 * falling back to the section's cover item, and sets click handlers that capture that section.
 * bindInvite shows a pending invite's data instead and hides most controls. While attached, the
 * view listens for section updates to refresh contributors, for follow events to switch the follow
 * buttons, and for commentary changes to refresh counts. The bell icon follows a subscription
 * manager reached through a Hilt entry point; taps update it at once and roll it back if the
 * request fails.
 */
package section.cover

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.activity.viewModels
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.lifecycleScope
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import config.FeatureConfig
import dagger.hilt.android.EntryPointAccessors
import flipboard.activities.FlipboardActivity
import flipboard.gui.ErrorToast
import flipboard.gui.FLMediaView
import flipboard.gui.FollowButton
import flipboard.gui.MetricBar
import flipboard.gui.bindView
import flipboard.gui.board.BoardUtil
import flipboard.gui.comments.OverlappingFacePileView
import flipboard.gui.section.CoreActionType
import flipboard.gui.section.CoreActionsBar
import flipboard.gui.section.FeedActionsViewModel
import flipboard.gui.section.FlipAction
import flipboard.gui.section.ItemStateBase
import flipboard.gui.section.LikeAction
import flipboard.gui.section.SectionAvatars
import flipboard.gui.section.SectionLinkNavigator
import flipboard.gui.section.FeedActionContext
import flipboard.gui.section.ShareAction
import flipboard.gui.section.acceptInvite
import flipboard.gui.section.item.FeedItemView2
import flipboard.gui.section.showInvalidInviteFailure
import flipboard.model.FeedItem
import flipboard.model.Image
import flipboard.model.Invite
import flipboard.model.Metric
import flipboard.model.invalidInvite
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.service.SectionFollowEvent
import flipboard.service.User
import flipboard.service.appConfig
import flipboard.service.updateSection
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.ImageLoader
import flipboard.util.ShareHelper
import invites.InviteManager
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import notifications.SubscribeStatusCoroutineResult
import res.R
import util.LifecycleBinder
import rx.SimpleObserver
import utils.ViewUtils
import ui.getThemeColor
import ui.nullIfEmpty
import extensions.observeOnMain
import usage.CommentaryActions
import app.core.ExternalLinkHelper
import util.bindToView
import extensions.findActivity

class SectionCover(context: Context) : ConstraintLayout(context), FeedItemView2 {
    private val backgroundImageView: FLMediaView by bindView(R.id.section_cover_background_image)
    private val titleTextView: TextView by bindView(R.id.section_cover_title)
    private val subtitleTextView: TextView by bindView(R.id.section_cover_subtitle)
    private val authorTextView: TextView by bindView(R.id.section_cover_author)
    private val contributorAvatars: OverlappingFacePileView by bindView(R.id.section_cover_contributor_avatars)
    private val inviteButton: View by bindView(R.id.section_cover_invite_contributors)
    private val actionButtonOverflow: View by bindView(R.id.section_cover_overflow)
    private val actionButtonCreateFlip: View by bindView(R.id.section_cover_action_create_flip)
    private val actionButtonFollow: View by bindView(R.id.section_cover_action_follow)
    private val actionButtonSubscribe: ImageView by bindView(R.id.section_cover_action_subscribe)
    private val actionButtonUnfollow: View by bindView(R.id.section_cover_action_unfollow)
    private val coreActionsBar: CoreActionsBar by bindView(R.id.section_cover_core_actions)
    private val infoTextView: TextView by bindView(R.id.section_cover_info)
    private val metricBar: MetricBar by bindView(R.id.section_cover_metric_bar)
    private val backButton: View by bindView(R.id.section_cover_back_button)
    private val privacyIcon: View by bindView(R.id.section_cover_privacy_icon)
    private val acceptInviteButton: View by bindView(R.id.section_cover_accept_invite)

    /**
     * The cover section from the last bind or bindInvite call. Click handlers, the attach-time
     * listeners, the invite-button rules and the subscribe collector all read it.
     */
    private var section: Section? = null
    /**
     * Set by setContributors to the full contributor count, not the capped avatar count.
     * onContributorsClicked uses it to choose between the contributors screen (more than one) and
     * the profile link.
     */
    private var contributorCount: Int = 0
    private var feedItem: FeedItem? = null
    /**
     * Computed in bind from the current user. While false, updateFollowButtons keeps both follow
     * buttons gone, whatever the follow state.
     */
    private var canFollow: Boolean = false
    /**
     * Kept so that the next call to initializeSubscribeStatusListener can cancel the collector
     * started by an earlier bind.
     */
    private var subscribeStatusJob: Job? = null

    /**
     * Resolved from the hosting activity's ViewModel store, so covers in the same activity share
     * one instance.
     */
    private val feedActionsViewModel: FeedActionsViewModel by findActivity().viewModels()

    /**
     * Registered on attach and removed on detach. It re-reads the like, comment and flip counts
     * whenever the item's commentary changes.
     */
    private val commentaryObserver = object : FeedItem.CommentaryChangedObserver {
        override fun onCommentaryChanged(item: FeedItem) {
            updateCoreActionStates(item)
        }
    }

    override fun getItem(): FeedItem?
        = feedItem

    override fun getView(): View
        = this

    init {
        // The layout is inflated into this view before anything else, so the child views used by
        // the calls below exist.
        inflate(getContext(), R.layout.section_cover, this)
        inviteButton.setOnClickListener { inviteContributor() }
        metricBar.setUnselectedTextColor(getContext().getThemeColor(R.attr.textSecondary))
        backButton.setOnClickListener { findActivity().finishAsUp() }
        coreActionsBar.backgroundAlwaysDark = true
        // Only the bar's visibility depends on the flag. bind still sets the bar's states and
        // click handler.
        if (!FeatureConfig.isCoreActionsEnabled()) {
            coreActionsBar.visibility = View.GONE
        }
        contributorAvatars.setAvatarSize(resources.getDimensionPixelSize(R.dimen.section_cover_avatar_size))
    }

    override fun onPageOffsetChange(offset: Int): Boolean {
        return false
    }

    /**
     * Only coverSection drives the view. When it is null, the method returns before changing any
     * state, so the previous binding stays on screen.
     */
    override fun bind(section: Section?, coverSection: Section?, item: FeedItem?) {
        if (coverSection == null) {
            return
        }
        this.section = coverSection
        // An explicit item wins over the section's cover item. If both are null, the image, texts
        // and action states keep their earlier values.
        val displayedItem = item ?: coverSection.coverItem
        this.feedItem = displayedItem
        privacyIcon.visibility = if (coverSection.isPublic) View.GONE else View.VISIBLE
        if (displayedItem != null) {
            setBackgroundImageView(displayedItem)
            titleTextView.text = displayedItem.title
            ViewUtils.setTextOrGone(subtitleTextView, displayedItem.description)
            val states = coreActionsBar.coreActionStates
            // Like needs a likeable item and a user who is not read-only. Flip also needs a public
            // section, so a private cover keeps flip disabled even when the link can be shared.
            states.likeState.isEnabled = displayedItem.isLikeable && !FlipboardManager.get().user.isReadOnly()
            states.commentState.isEnabled = displayedItem.canReply
            states.flipState.isEnabled = displayedItem.canShareLink && coverSection.isPublic
            states.shareState.isEnabled = displayedItem.canShareLink
            updateCoreActionStates(displayedItem)
        }
        // These lambdas capture coverSection, so each bind replaces the handlers from the previous
        // one.
        contributorAvatars.setOnClickListener { onContributorsClicked(coverSection) }
        authorTextView.setOnClickListener { onAuthorClicked(coverSection) }
        actionButtonOverflow.setOnClickListener { onOverflowMenuClicked(coverSection) }
        actionButtonCreateFlip.visibility =
            if (coverSection.canCreateFlip(FlipboardManager.get().user)) View.VISIBLE else View.GONE
        actionButtonCreateFlip.setOnClickListener { onCreateFlipClicked(coverSection) }
        // canFollow must be set before updateFollowButtons, because that method reads the field.
        canFollow = coverSection.canFollow(FlipboardManager.get().user)
        updateFollowButtons(coverSection.isFollowing)
        actionButtonFollow.setOnClickListener { onFollowClicked(coverSection) }
        actionButtonUnfollow.setOnClickListener { onUnfollowClicked(coverSection, it) }
        if (FeatureConfig.isMagazineSubscribeEnabled()) {
            actionButtonSubscribe.setOnClickListener { onSubscribeClicked(coverSection) }
            // The listener restarts on every bind, and the new collector replaces the old one.
            initializeSubscribeStatusListener()
            actionButtonSubscribe.visibility = View.VISIBLE
        } else {
            actionButtonSubscribe.visibility = View.GONE
        }

        // FeedActionContext is built fresh on each click. A held LIKE likes into a magazine, a tap
        // toggles the like, and COMMENT opens comments. A held FLIP flips the item, a tap flips
        // the section itself, and SHARE shares the section rather than the item. Both like paths
        // and the held flip need an item. Other action types are ignored.
        coreActionsBar.onCoreActionClick = { actionType: CoreActionType, isHeld: Boolean ->
            val navParams = FeedActionContext(findActivity(), coverSection, "magazine_cover")
            when (actionType) {
                CoreActionType.LIKE -> {
                    if (displayedItem != null) {
                        if (isHeld) {
                            feedActionsViewModel.onLikeWithMagazine(navParams, ItemStateBase.FeedItemState(displayedItem))
                        } else {
                            feedActionsViewModel.toggleLike(navParams, LikeAction.LikeActionInfo(displayedItem, this@SectionCover))
                        }
                    }
                }
                CoreActionType.COMMENT -> {
                    if (displayedItem != null) {
                        feedActionsViewModel.openComments(
                            navParams,
                            ItemStateBase.FeedItemState(displayedItem, false, true)
                        )
                    }
                }
                CoreActionType.FLIP -> {
                    if (isHeld) {
                        if (displayedItem != null) {
                            feedActionsViewModel.onFlipWithMagazine(navParams, ItemStateBase.FeedItemState(displayedItem))
                        }
                    } else {
                        feedActionsViewModel.handleFlip(navParams, FlipAction.FlipActionInfo(coverSection))
                    }
                }
                CoreActionType.SHARE -> {
                    feedActionsViewModel.onShare(
                        navParams,
                        ShareAction.ShareActionInfo(coverSection))
                }
                else -> {
                }
            }
        }

        // The invite lookup uses the item's sectionID, not the cover section's id. With a null
        // item, remoteId is null, so updateAcceptInviteButton sets visibility but never a click
        // handler.
        updateAcceptInviteButton(item?.sectionID, InviteManager.instance.pendingInvite(item?.sectionID))
    }

    /**
     * Sets section but never feedItem. As a result, onAttachedToWindow starts neither subscription
     * and registers no commentary observer for an invite cover. The privacy icon is always shown.
     * The overflow button becomes INVISIBLE, so it keeps its layout space, while the other
     * controls become GONE.
     */
    fun bindInvite(section: Section, invite: Invite) {
        this.section = section

        setInvitedImage(findViewById<FLMediaView>(R.id.section_cover_background_image), invite.image, section)
        findViewById<View>(R.id.section_cover_privacy_icon).visibility = View.VISIBLE
        findViewById<TextView>(R.id.section_cover_title).text = invite.title ?: ""
        findViewById<TextView>(R.id.section_cover_subtitle).text = invite.description ?: ""
        findViewById<TextView>(R.id.section_cover_author).text = invite.authorDisplayName ?: ""
        findViewById<View>(R.id.section_cover_action_follow).visibility = View.GONE
        findViewById<View>(R.id.section_cover_action_unfollow).visibility = View.GONE
        findViewById<View>(R.id.section_cover_overflow).visibility = View.INVISIBLE
        findViewById<View>(R.id.section_cover_contributor_avatars).visibility = View.GONE
        findViewById<View>(R.id.section_cover_invite_contributors).visibility = View.GONE
        findViewById<View>(R.id.section_cover_metric_bar).visibility = View.GONE
        findViewById<View>(R.id.section_cover_info).visibility = View.GONE
        updateAcceptInviteButton(section.remoteId, invite)
    }

    override fun isFullscreen(): Boolean {
        return false
    }

    /**
     * Both subscriptions start only when a section and an item are bound. The contributor stream
     * keeps Updated events for this section, maps them to contributor lists, skips a list equal to
     * the previous one, and switches to the main thread before touching views.
     */
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        val section = section
        if (section != null && feedItem != null) {
            Section.eventBus.events()
                .filter { sectionEvent ->
                    sectionEvent is Section.Event.Updated && sectionEvent.section.matches(section)
                }
                .compose(LifecycleBinder.bind(this))
                .map { sectionEvent -> SectionAvatars.contributorsFor(sectionEvent.section, feedItem) }
                .distinctUntilChanged()
                .observeOn(AndroidSchedulers.mainThread())
                .doOnNext { contributors -> setContributors(contributors) }
                .subscribe(SimpleObserver())

            section.refreshContributors()
            // Re-reads the follow state on every attach, since it may have changed while the view
            // was detached.
            updateFollowButtons(section.isFollowing)

            User.events()
                .filter { it is SectionFollowEvent }
                .map { it as SectionFollowEvent }
                .bindToView(this)
                .observeOnMain()
                .doOnNext { event ->
                    val eventSection = event.section
                    // Follow events for other sections are dropped. Matching is by remote id
                    // through isSameRemoteId.
                    if (Section.isSameRemoteId(section.remoteId, eventSection.remoteId)) {
                        updateFollowButtons(eventSection.isFollowing)
                    }
                }
                .subscribe()
        }

        // Added whenever an item is bound, even when the event subscriptions above were skipped.
        feedItem?.addObserver(commentaryObserver)
    }

    override fun onDetachedFromWindow() {
        // The observer is removed before super runs, pairing with the add in onAttachedToWindow.
        feedItem?.removeObserver(commentaryObserver)
        super.onDetachedFromWindow()
    }

    private fun setInvitedImage(backgroundImageView: FLMediaView, image: Image?, section: Section) {
        // The section's items are searched only when the invite has no image. Order is: invite
        // image, then the first item's image, then the configured default magazine image.
        val firstItem = if (image == null) SectionAvatars.firstItem(section.items, 10) else null
        val imageRequestBuilder = when {
            image != null -> ImageLoader.with(backgroundImageView.context).load(image)
            firstItem != null -> ImageLoader.with(backgroundImageView.context).load(firstItem.availableImage)
            else -> ImageLoader.with(backgroundImageView.context).loadUrl(
                appConfig().defaultMagazineImageURLString
            )
        }
        imageRequestBuilder.into(backgroundImageView)
    }

    /**
     * Tries, in order: the main item's image (info text from the main item), then the item's cover
     * image (info text from the item), then an image from SectionAvatars.firstItem over the
     * section's items (info text from that item), then the default URL. For example, with no main
     * image and no cover image, firstItem's image is loaded and its info text is shown.
     */
    private fun setBackgroundImageView(item: FeedItem) {
        val mainItem = item.mainItem
        val imageSizes = mainItem?.availableImage
        val imageRequestBuilder = when {
            // main section cover images
            imageSizes != null -> {
                val builder = ImageLoader.with(context).load(imageSizes)
                // mainItem is not null here, because imageSizes was read through it.
                setInfoText(mainItem!!)
                builder
            }
            item.coverImage != null -> {
                val builder = ImageLoader.with(context).load(item.coverImage)
                setInfoText(item)
                builder
            }
            else -> {
                val firstItem = SectionAvatars.firstItem(section?.items, 10)
                if (firstItem != null) {
                    val builder = ImageLoader.with(context).load(firstItem.availableImage)
                    setInfoText(firstItem)
                    builder
                } else {
                    // This branch does not call setInfoText, so the info text and its click
                    // handler stay as they were.
                    ImageLoader.with(context).loadUrl(appConfig().defaultMagazineImageURLString)
                }
            }
        }

        imageRequestBuilder.into(backgroundImageView)
    }

    private fun setInfoText(item: FeedItem) {
        val infoText = SectionAvatars.infoText(item)
        ViewUtils.setTextOrGone(infoTextView, infoText)
        val sourceURL = item.sourceURL
        // A listener is attached only when the item has a source URL. Clicking it opens that URL
        // through openInfoUrl.
        if (sourceURL != null) {
            infoTextView.setOnClickListener {
                openInfoUrl(sourceURL)
            }
        }
    }

    /**
     * With several contributors, tries showing 3 names, then 2, then 1, and keeps the first count
     * whose unconstrained text width plus twice item_space is below the screen width. For example,
     * with a screen of 1080, a minSpace of 32 and a 3-name width of 1100, the 3-name text fails
     * and 2 names are tried next. If even 1 name is too wide, the 1-name text stays, because the
     * loop sets it before stopping.
     */
    private fun setContributors(contributors: List<Contributor>) {
        if (contributors.size > 1) {
            // We have more than one contributor. If contributor names don't leave some minimum space, show fewer names.
            val minSpace = resources.getDimensionPixelSize(R.dimen.item_space) * 2
            // The text is hidden while candidate strings are set and measured, and shown again
            // after the loop.
            authorTextView.visibility = View.INVISIBLE
            var nameCount = 3
            while (nameCount >= 1) {
                authorTextView.text = SectionAvatars.joinNames(contributors.map { it.name }, nameCount)
                authorTextView.measure(
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
                )
                if (authorTextView.measuredWidth + minSpace < ViewUtils.screenWidth()) {
                    break
                }
                nameCount--
            }
            authorTextView.visibility = View.VISIBLE
        } else {
            ViewUtils.setTextOrGone(authorTextView, SectionAvatars.joinNames(contributors.map { it.name }, 1))
        }

        val section = this.section
        // Invites are offered only for magazines: to the author, or to a contributor of the
        // magazine target when the meta allows contributors to invite others.
        val canInviteContributors = if (section != null && section.isMagazine) {
            val meta = section.meta
            val magazineTarget = meta.magazineTarget
            val magazineContributorsCanInviteOthers = magazineTarget != null &&
                FlipboardManager.get().user.isContributor(magazineTarget) &&
                meta.magazineContributorsCanInviteOthers
            section.isAuthor(FlipboardManager.get().user) || magazineContributorsCanInviteOthers
        } else { false }

        inviteButton.visibility = if (canInviteContributors) View.VISIBLE else View.GONE

        // Stores the full count before the avatar list is capped, so click behaviour follows the
        // real number of contributors.
        contributorCount = contributors.size
        contributorAvatars.visibility = View.VISIBLE
        val avatarList = ArrayList<OverlappingFacePileView.Avatar>(contributorCount)
        for (avatar in contributors) {
            val smallestUrl = avatar.image?.smallestUrl
            avatarList.add(OverlappingFacePileView.Avatar(avatar.name, smallestUrl))
            // At most 5 avatars are shown. With 8 contributors, the face pile gets 5 while
            // contributorCount is 8.
            if (avatarList.size >= 5) break
        }
        contributorAvatars.setFacePileList(avatarList)
    }

    /**
     * following is the current follow state. When the user can't follow, both buttons stay gone.
     */
    private fun updateFollowButtons(following: Boolean) {
        actionButtonFollow.visibility = if (canFollow && !following) View.VISIBLE else View.GONE
        actionButtonUnfollow.visibility = if (canFollow && following) View.VISIBLE else View.GONE
    }

    /**
     * The button shows only for an invite that is neither null nor invalidInvite. An invalid
     * invite with a remote id shows the failure and clears the pending invite. A click handler is
     * set only when the invite, remoteId and section are all present, and a successful accept
     * hides the button.
     */
    private fun updateAcceptInviteButton(remoteId: String?, invite: Invite?) {
        if (invite != null && invite != invalidInvite) {
            acceptInviteButton.visibility = View.VISIBLE
        } else {
            acceptInviteButton.visibility = View.GONE
        }

        if (invite != null && remoteId != null) {
            if (invite == invalidInvite) {
                showInvalidInviteFailure(findActivity(), invite)
                InviteManager.instance.clearPendingInvite()
            }
            section?.let { section ->
                acceptInviteButton.setOnClickListener {
                    findActivity().acceptInvite(section, remoteId) {
                        acceptInviteButton.visibility = View.GONE
                    }
                }
            }
        }
    }

    /**
     * Sets the like selection and the three counts from the item's commentary. The metric bar
     * changes only when profile metrics exist, so otherwise the earlier metrics stay.
     */
    private fun updateCoreActionStates(item: FeedItem) {
        val states = coreActionsBar.coreActionStates
        states.likeState.isSelected = item.isLiked
        states.likeState.count = item.commentary.likeCount()
        states.commentState.count = item.commentary.commentCount()
        states.flipState.count = item.commentary.shareCount()
        item.commentary.profileMetrics?.let { updateMetricBar(it) }
    }

    private fun updateMetricBar(value: List<Metric>) {
        // Shows at most the first 4 metrics. For example, 6 metrics pass sublist 0 to 4, and 2
        // metrics pass both.
        val count = Math.min(4, value.size)
        metricBar.updateMetrics(value.subList(0, count)) { false }
    }

    /**
     * Writes the state into the section meta as well as the icon. onSubscribeClicked reads that
     * meta flag on the next tap as the current state.
     */
    private fun updateBellState(notificationsEnabled: Boolean) {
        val meta = section?.meta
        meta?.magazineBellNotificationsEnabled = notificationsEnabled
        val iconId = if (notificationsEnabled) {
            R.drawable.ic_bell_filled
        } else {
            R.drawable.ic_bell
        }
        actionButtonSubscribe.setImageResource(iconId)
    }

    private fun notifySubscribeResult(succeeded: Boolean, wasSubscribed: Boolean) {
        if (succeeded) {
            val message = resources.getString(
                if (wasSubscribed) {
                    R.string.muted_status_subscribed
                } else {
                    R.string.muted_status_unsubscribed
                }
            )
            MaterialAlertDialogBuilder(context)
                .setMessage(message)
                .setPositiveButton(resources.getString(R.string.ok), null)
                .show()
        } else {
            // rollback UI
            updateBellState(wasSubscribed)
            findActivity().notifier.showError(findActivity().getString(R.string.group_magazine_subscribe_failed))
        }
    }

    /**
     * The collector runs in the activity's lifecycleScope. It waits for initialize to finish,
     * then, on the main thread, maps each set of subscribed ids to whether it holds the current
     * section's remote id. The section is read on each emission, so it follows later binds.
     */
    private fun initializeSubscribeStatusListener() {
        val subscriptionManager = EntryPointAccessors.fromApplication(
            findActivity().applicationContext,
            SubscriptionProvider::class.java
        ).subscriptionManager()
        // A later bind replaces the collector of the one before.
        subscribeStatusJob?.cancel()
        subscribeStatusJob = findActivity().lifecycleScope.launch {
            subscriptionManager.initialize()
            withContext(Dispatchers.Main) {
                subscriptionManager.subscribedSectionIds
                    .map { sectionIds -> sectionIds.firstOrNull { it == section?.remoteId } != null }
                    .collectLatest { subscribed -> updateBellState(subscribed) }
            }
        }
    }

    /**
     * Needs a bound section with a title and the user's named account; if any is missing, only an
     * error toast appears. Otherwise, finds a matching smart magazine, creates an invite link that
     * carries its root topic id when there is one, and then opens the share flow with the link's
     * URL and token.
     */
    private fun inviteContributor() {
        val section = section
        val activity = context as FlipboardActivity
        val account = FlipboardManager.get().user.getAccount("flipboard")
        val title = section?.title
        if (section == null || account == null || title == null) {
            ErrorToast.show(activity, activity.getString(R.string.notify_a_t_something_went_wrong))
        } else {
            BoardUtil.findMatchedSmartMagazine(section.remoteId)
                .flatMap { optionalMatchedSmartMagazine ->
                    val matchedSmartMagazine = optionalMatchedSmartMagazine.get()
                    FlipboardManager.get().inviteService.createInviteLink(
                        activity,
                        section.remoteId,
                        section.title,
                        section.imageUrl,
                        true,
                        matchedSmartMagazine?.rootTopic?.remoteid
                    )
                }
                .doOnNext { (inviteUrl, inviteToken) ->
                    ShareHelper.shareMagazineInvite(
                        activity,
                        account.name,
                        title,
                        inviteUrl,
                        inviteToken,
                        section.remoteId,
                        section.shareUrl,
                        "magazine_cover"
                    )
                }
                .compose(LifecycleBinder.bind(this))
                .subscribe(SimpleObserver())
        }
    }

    /**
     * More than one contributor opens the contributors screen, but only when the section's
     * contributor list is not empty. Otherwise, the profile section link from the meta is opened,
     * if there is one. Author clicks take the same path.
     */
    private fun onContributorsClicked(section: Section) {
        if (contributorCount > 1) {
            if (section.contributors?.nullIfEmpty() != null) {
                ExternalLinkHelper.openContributors(context, section.remoteId, "magazine_cover")
            }
        } else {
            section.meta.profileSectionLink?.let { magazineProfileAuthorSectionLink ->
                SectionLinkNavigator.fromLink(magazineProfileAuthorSectionLink).open(context, "magazine_cover")
            }
        }
    }

    private fun onOverflowMenuClicked(section: Section) {
        BoardUtil.showOverflowMenu(findActivity(), section, UsageEvent.MethodEventData.overflow_menu, "magazine_cover")
    }

    private fun onCreateFlipClicked(section: Section) {
        // The usage event is submitted before the composer opens. Its result comes back through
        // onFlipResult with the section captured here.
        CommentaryActions.flipUsage(section.usageSection, "magazine_cover").submit()
        ExternalLinkHelper.openFlipComposer(
            findActivity(),
            section.meta.profileSectionLink, section.remoteId,
            20035
        ) { requestCode: Int, resultCode: Int, data: Intent? -> onFlipResult(section, requestCode, resultCode, data) }
    }

    private fun onFlipResult(section: Section, requestCode: Int, resultCode: Int, data: Intent?) {
        // Only RESULT_OK refreshes the section; any other result leaves it as it is.
        if (resultCode == Activity.RESULT_OK) {
            updateSection(section, false, false)
        }
    }

    private fun onFollowClicked(section: Section) {
        FlipboardManager.get().user.follow(section, true, true, "magazine_cover", null, null, section.remoteId, null)
    }

    private fun onUnfollowClicked(section: Section, view: View) {
        // The unfollow runs only after the user confirms in the dialog shown by confirmUnfollow.
        FollowButton.confirmUnfollow(view, section, "magazine_cover") {
        FlipboardManager.get().user.unfollow(section)
        }
    }

    /**
     * Updates the icon and meta flag before the request, then asks the subscription manager for
     * the opposite of the previous state. The result is reported on the main thread, and
     * notifySubscribeResult reverts the icon on failure.
     */
    private fun onSubscribeClicked(section: Section) {
        val wereSubscribed = section.meta.magazineBellNotificationsEnabled
        updateBellState(!wereSubscribed)
        findActivity().lifecycleScope.launch {
            val subscriptionManager = EntryPointAccessors.fromApplication(
                findActivity().applicationContext,
                SubscriptionProvider::class.java
            ).subscriptionManager()
            val subscribed = subscriptionManager.updateSubscriptions(!wereSubscribed, listOf(section.remoteId))
            withContext(Dispatchers.Main) {
                notifySubscribeResult(subscribed, wereSubscribed)
            }
        }
    }

    private fun onAuthorClicked(section: Section) {
        onContributorsClicked(section)
    }

    private fun openInfoUrl(sourceURL: String) {
        // Opens the source URL with a plain ACTION_VIEW intent, started from this view's context.
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(sourceURL))
        context.startActivity(intent)
    }

    /**
     * Read through EntryPointAccessors.fromApplication to get the subscription manager from the
     * application's dependency graph. Both the bell listener and the subscribe click use it.
     */
    interface SubscriptionProvider {
        fun subscriptionManager(): SubscribeStatusCoroutineResult
    }
}
