/*
 * Renders one status post as a Compose-backed item view. bind() copies a FeedItem and Section into
 * Compose state fields: caption, flip attribution, image, author details, filtered comments and
 * action-bar states. Content() reads those fields to draw an optional attribution header, then
 * either a fixed-height layout (NGL mode) or a measured layout that splits leftover height between
 * image and caption, then optional comments and the core action bar. Content(), the click lambdas
 * and onAttachedToWindow all read the lateinit item and section, so bind() must run first. A
 * per-item commentary observer keeps like, comment and flip counts current while the view is
 * attached.
 */
package flipboard.gui.section.item

import android.content.Context
import android.util.AttributeSet
import android.view.View
import androidx.activity.viewModels
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.AbstractComposeView
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.flipboard.data.models.Commentary
import com.flipboard.data.models.ValidSectionLink
import flipboard.gui.section.AuthorActionParams
import flipboard.gui.section.CoreActionStates
import flipboard.gui.section.CoreActionType
import flipboard.gui.section.FeedActionContext
import flipboard.gui.section.FeedActionsViewModel
import flipboard.gui.section.FlipActionInfo
import flipboard.gui.section.MoreActionInfo
import flipboard.gui.section.SectionLinkNavigator
import flipboard.gui.section.ShareActionInfo
import flipboard.gui.section.TopicActionParams
import flipboard.model.FeedItem
import flipboard.model.Image
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.util.ProfileNavigator
import imageui.NetworkImage
import mapping.CommentaryActions
import flipboard.gui.section.MentionActionParams
import mentions.MentionedText
import mentions.findAuthorLink
import mentions.findPrimaryLink
import mentionui.MentionTextView
import pinui.PinnedBadge
import textui.AutoSizeText
import textui.TextStyles
import themeui.AppTheme
import timeformat.toRelativeTimeString
import uikit.R
import extensions.getHostActivity

class StatusItemComposeView : AbstractComposeView, ItemView {
    private lateinit var item: FeedItem
    private lateinit var section: Section
    /**
     * Chooses ContentNGL over ContentFlipping in Content(). It is a plain field, not Compose
     * state, so changing it after composition does not by itself redraw the view.
     */
    private var nglMode = false
    /**
     * Top padding in pixels, converted to dp in Content(). Like nglMode, it is not snapshot state.
     */
    private var topInset: Int = 0
    /** Holds the bound item's commentary observer while the view is attached. */
    private var attachListener: View.OnAttachStateChangeListener? = null

    /**
     * These delegated fields are Compose state, so the assignments made in bind() cause Content()
     * to recompose with the new values.
     */
    private var captionItem by mutableStateOf<Commentary?>(null)
    /**
     * Set only when the displayed item differs from its original. While it is non-null, comments
     * are hidden even if some exist.
     */
    private var flipAttribution by mutableStateOf<Commentary?>(null)

    private var image by mutableStateOf<Image?>(null)

    private var authorAvatarUrl by mutableStateOf<String?>(null)
    private var authorDisplayName by mutableStateOf("")
    private var authorPostDate by mutableStateOf("")
    private var pinned by mutableStateOf(false)

    private var comments by mutableStateOf(emptyList<Commentary>())

    /**
     * The object is assigned only here. bind() and updateFromItem() change the properties of its
     * nested states in place.
     */
    private var coreActionStates by mutableStateOf(CoreActionStates())

    /**
     * Handles clicks on the core action bar.
     */
    private val actionHandler: (CoreActionType, Boolean) -> Unit

    /**
     * Resolved against the host activity's ViewModel store, so views in the same activity share
     * one FeedActionsViewModel. It is first read in the constructor below, so the host activity
     * must be reachable from the construction context.
     */
    private val feedActionsViewModel: FeedActionsViewModel by getHostActivity().viewModels()

    constructor(context: Context, attributes: AttributeSet? = null, defStyle: Int = 0) : super(
        context,
        attributes,
        defStyle
    ) {
        // The provider lambdas run at click time, not now. That is why they can name the lateinit
        // item and section before bind() has set them, and they always see the latest binding.
        actionHandler = feedActionsViewModel.createCoreActionClickHandler(
            provideContext = { FeedActionContext(getHostActivity(), section, "layout") },
            provideLikeInfo = { AuthorActionParams.Item(item, this) },
            provideCommentInfo = { FlipActionInfo.Item(item, allowEarlyExit = true) },
            provideFlipInfo = { TopicActionParams.Item(item, this, item.topicName) },
            provideShareInfo = { ShareActionInfo.Item(item) },
        )
    }

    @Composable
    override fun Content() {
        AppTheme {
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(top = with(LocalDensity.current) { topInset.toDp() })
                    .background(colorResource(R.color.item_background))
            ) {
                val caption = captionItem
                val attribution = flipAttribution
                val imageUrl = image?.largestAvailableUrl
                val commentList = comments
                // For example, two comments plus a flip attribution gives false, so StatusComments
                // is skipped and only the attribution header shows.
                val showComments = commentList.isNotEmpty() && attribution == null
                val hasImage = imageUrl != null

                if (attribution != null) {
                    // The first non-magazine link is used. If there is none, no header is drawn,
                    // but the attribution still suppresses comments.
                    val attributionLink = attribution.sectionLinks?.firstOrNull { !it.isMagazine }
                    if (attributionLink != null) {
                        FlipAttributionHeader(
                            attribution,
                            attributionLink,
                            { showItemActions() },
                            { openMention(attribution, it) },
                            { attribution.sectionLinks?.let { links -> findPrimaryLink(links) }?.let { openSectionLink(it) } },
                            { attribution.sectionLinks?.let { links -> findAuthorLink(links) }?.let { openSectionLink(it) } },
                        )
                    }
                }

                // Follow is offered only when the caption has an author link whose remote id
                // differs from the current section's. On that author's own profile section, the
                // button is hidden.
                val authorRemoteId = caption?.sectionLinks?.let { findAuthorLink(it) }?.remoteId
                if (isNglMode) {
                    ContentNGL(
                        caption,
                        imageUrl,
                        showComments,
                        hasImage,
                        authorAvatarUrl,
                        authorDisplayName,
                        authorPostDate,
                        authorRemoteId != null && !Section.isSameRemoteId(section.remoteId, authorRemoteId),
                    )
                } else {
                    ContentFlipping(
                        caption,
                        imageUrl,
                        showComments,
                        hasImage,
                        authorAvatarUrl,
                        authorDisplayName,
                        authorPostDate,
                        authorRemoteId != null && !Section.isSameRemoteId(section.remoteId, authorRemoteId),
                    )
                }

                if (showComments) {
                    StatusComments(
                        commentList,
                        FlipboardManager.instance.user.uid,
                        { commentary, mention -> openMention(commentary, mention) },
                        { ProfileNavigator.openAuthor(it.id, it.service, it.userId, it.authorUsername, section, item, this@StatusItemComposeView) },
                        { ProfileNavigator.openUserById(it.userId, this@StatusItemComposeView) },
                        { ProfileNavigator.openUserProfile(it.service, it.userId, it.authorUsername) },
                        { showItemActions() },
                    )
                }

                // Drawn last in every mode, below the content and any comments.
                CoreActionsBar(coreActionStates, actionHandler)
            }
        }
    }

    @Composable
    private fun ContentNGL(
        caption: Commentary?,
        imageUrl: String?,
        hasComments: Boolean,
        hasImage: Boolean,
        avatarUrl: String?,
        displayName: String,
        postDate: String,
        showFollow: Boolean,
    ) {
        val hasImageUrl = imageUrl != null
        val captionText = caption?.text ?: ""
        val hasCaption = !caption?.text.isNullOrEmpty()
        // Heights are fixed rather than measured. With an image and a caption the block is 300 +
        // 150 = 450dp. Without an image, a 60-character caption gets 380dp and a 30-character one
        // gets 120dp. An image with no caption gets 300dp.
        val imageHeight = 300.dp
        // Fixed caption height: short texts get less room than long ones
        val captionHeight = if (hasImageUrl) {
            150.dp
        } else if (captionText.length > 50) {
            380.dp
        } else {
            120.dp
        }
        // With no image and an empty caption, the else branch still reserves captionHeight
        // (120dp), although no caption is drawn.
        val totalHeight = if (hasImageUrl && hasCaption) {
            imageHeight + captionHeight
        } else if (hasImageUrl) {
            imageHeight
        } else {
            captionHeight
        }
        val showImage = imageUrl != null
        // ContentNGL is not a ColumnScope extension, but it is called inside Content's Column.
        // This fixed-height block and the AuthorSection after it therefore stack in that parent
        // column.
        Column(modifier = Modifier.height(totalHeight)) {
            if (showImage) {
                Box(modifier = Modifier.fillMaxWidth().height(imageHeight)) {
                    NetworkImage(
                        imageUrl,
                        captionText,
                        Modifier.fillMaxWidth().height(imageHeight),
                        alignment = Alignment.Center,
                        contentScale = ContentScale.Crop,
                    )
                    if (pinned) {
                        PinnedBadge(Modifier.padding(16.dp).align(Alignment.BottomStart))
                    }
                }
            }
            if (caption != null && !caption.text.isNullOrEmpty()) {
                // When an image is shown, the badge overlays its bottom-start corner. Otherwise
                // the badge takes the spacer's place above the caption.
                if (!showImage && pinned) {
                    PinnedBadge(Modifier.padding(8.dp))
                } else {
                    Spacer(modifier = Modifier.height(16.dp))
                }
                CaptionSection(caption, captionHeight, hasComments, hasImage)
            }
        }
        AuthorSection(caption, avatarUrl, displayName, postDate, showFollow)
    }

    @Composable
    private fun ColumnScope.ContentFlipping(
        caption: Commentary?,
        imageUrl: String?,
        hasComments: Boolean,
        hasImage: Boolean,
        avatarUrl: String?,
        displayName: String,
        postDate: String,
        showFollow: Boolean,
    ) {
        val density = LocalDensity.current
        // Both heights start at 0 and are filled in by onGloballyPositioned, so the layout settles
        // over several passes. The first pass lays out only the author section. The next adds the
        // caption, and once the caption has a height the image appears.
        var authorSectionHeight by remember { mutableStateOf(0.dp) }
        var captionSectionHeight by remember { mutableStateOf(0.dp) }
        val hasCaption = caption != null && !caption.text.isNullOrEmpty()
        // The content fades in once the image has been laid out (or there is none)
        var imageShown by remember { mutableStateOf(false) }
        val contentAlpha by animateFloatAsState(if (imageShown) 1f else 0f)
        // weight(1f) gives this column whatever height Content's column has left after the header,
        // comments and action bar.
        Column(modifier = Modifier.fillMaxWidth().weight(1f).alpha(contentAlpha)) {
            BoxWithConstraints(modifier = Modifier.fillMaxWidth()) {
                // Example: maxHeight 700dp with a 100dp author section leaves 600dp, and
                // contentHeight is 584dp. A caption measured at 184dp then leaves 400dp for the
                // image.
                val availableHeight = maxHeight - authorSectionHeight
                val spacing = 16.dp
                val contentHeight = availableHeight - spacing
                // The image waits for a caption measurement so its height can be derived by
                // subtraction.
                val showImage = imageUrl != null && captionSectionHeight > 0.dp
                Column(modifier = Modifier.fillMaxWidth()) {
                    // Wait until the author section has been measured
                    if (authorSectionHeight > 0.dp) {
                        if (showImage) {
                            val imageHeight = contentHeight - captionSectionHeight
                            // The box is at least 200dp tall and at most the derived imageHeight.
                            Box(modifier = Modifier.fillMaxWidth().heightIn(200.dp, imageHeight)) {
                                NetworkImage(
                                    imageUrl,
                                    caption?.text,
                                    Modifier.fillMaxWidth().height(imageHeight),
                                    alignment = Alignment.Center,
                                    contentScale = ContentScale.Crop,
                                )
                                if (pinned) {
                                    PinnedBadge(Modifier.padding(spacing).align(Alignment.BottomStart))
                                }
                            }
                            // Once the image is composed, the fade-in starts. With an image URL
                            // but no caption measurement yet, imageShown stays false and the
                            // content stays transparent.
                            imageShown = true
                        } else if (imageUrl == null) {
                            imageShown = true
                        }
                        Column(
                            modifier = Modifier
                                .fillMaxWidth()
                                .onGloballyPositioned {
                                    // A 4dp margin is added to the measured pixel height. This
                                    // value feeds back into imageHeight on the next composition.
                                    captionSectionHeight = with(density) { it.size.height.toDp() } + 4.dp
                                }
                        ) {
                            if (caption != null && hasCaption) {
                                if (!showImage && pinned) {
                                    PinnedBadge(Modifier.padding(8.dp))
                                } else {
                                    Spacer(modifier = Modifier.height(spacing))
                                }
                                // The caption is capped at the full contentHeight, not the space
                                // left after the image.
                                CaptionSection(caption, contentHeight, hasComments, hasImage)
                            }
                        }
                    }
                }
            }
            // Sits below the constrained box in the same weighted column. Its measured height is
            // subtracted from maxHeight above.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .onGloballyPositioned {
                        authorSectionHeight = with(density) { it.size.height.toDp() } + 4.dp
                    }
            ) {
                AuthorSection(caption, avatarUrl, displayName, postDate, showFollow)
            }
        }
    }

    @Composable
    private fun CaptionSection(caption: Commentary, maxHeight: Dp?, hasComments: Boolean, hasImage: Boolean) {
        val text = caption.text ?: ""
        // Keyed on caption, so mentions are parsed again only when a different Commentary is
        // passed in.
        val mentionedText = remember(caption) { MentionedText.from(caption) }
        val hasMentions = mentionedText.mentions.isNotEmpty()
        // With an image, captions are limited to 4 lines; without one, to 12.
        val maxLines = if (hasImage) 4 else 12
        val onClick = { showItemActions() }
        // Plain text uses AutoSizeText, scaled between 20sp and the chosen maximum. Text with
        // mentions uses MentionTextView at a fixed body size. Empty text draws nothing.
        if (text.isNotEmpty() && !hasMentions) {
            // The maximum is 32sp when comments share the space and 52sp otherwise.
            val fontSize = if (hasComments) 32.sp else 52.sp
            AutoSizeText(
                text = text,
                color = colorResource(R.color.text_primary),
                style = TextStyles.Status.large,
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(max = maxHeight ?: 400.dp)
                    .padding(horizontal = 32.dp),
                minFontSize = 20.sp,
                maxHeight = maxHeight,
                maxFontSize = fontSize,
                maxLines = maxLines,
                lineSpacingMultiplier = 1.45f,
                onClick = onClick,
                onLongClick = { showItemActions() },
            )
        } else if (text.isNotEmpty()) {
            MentionTextView(
                text = mentionedText,
                modifier = Modifier.fillMaxWidth().padding(horizontal = 32.dp),
                color = colorResource(R.color.text_primary),
                style = TextStyles.Status.body,
                lineHeight = TextStyles.Status.body.fontSize * 1.45f,
                mentionStyle = TextStyles.Status.mention,
                mentionAvatarSize = 20.dp,
                mentionColor = colorResource(R.color.text_link),
                maxHeight = maxHeight,
                maxLines = maxLines,
                onMentionClick = { openMention(caption, it) },
                clickable = true,
                onClick = onClick,
                onLongClick = { showItemActions() },
            )
        }
    }

    @Composable
    private fun AuthorSection(
        caption: Commentary?,
        avatarUrl: String?,
        displayName: String,
        postDate: String,
        showFollow: Boolean,
    ) {
        // A 24dp gap separates the content above from the author header.
        Spacer(modifier = Modifier.height(24.dp))
        StatusAuthorHeader(
            caption,
            FlipboardManager.instance.user.uid,
            avatarUrl,
            displayName,
            postDate,
            showFollow,
            { openSectionLink(it) },
            { ProfileNavigator.openAuthor(it.id, it.service, it.userId, it.authorUsername, section, item, this) },
            { ProfileNavigator.openUserById(it.userId, this) },
            { ProfileNavigator.openUserProfile(it.service, it.userId, it.authorUsername) },
            {
                // Opens the more menu for this item in the shared view model, tagged with the
                // "layout" context.
                feedActionsViewModel.showMoreMenu(
                    FeedActionContext(getHostActivity(), section, "layout"),
                    MoreActionInfo.Item(item, this),
                )
            },
        )
    }

    /**
     * This must be called before composition, because nglMode is not observed by Compose.
     */
    fun setNGL(isNGL: Boolean) {
        nglMode = isNGL
    }

    val isNglMode: Boolean
        get() = nglMode

    /**
     * This reads the lateinit section and item, so bind() must have run before the view is
     * attached. Each emission updates the pinned state, which redraws the badge.
     */
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()

        section.observePinnedState(this, item.id).subscribe {
            pinned = it
        }
    }

    override fun bind(sectionGroup: Section?, section: Section?, item: FeedItem?) {
        // With a null item or section, nothing changes and any earlier binding stays as it was.
        if (item == null || section == null) return

        val currentUser = FlipboardManager.instance.user
        this.item = item
        this.section = section
        tag = item
        pinned = item.pinned

        // For image items, the primary item is both the display item and the source of the
        // original. Otherwise, the item itself is used.
        val originalAndDisplayItem = if (item.isImage) {
            item.primaryItem.findOriginal() to item.primaryItem
        } else {
            item.findOriginal() to item
        }

        val (original, display) = originalAndDisplayItem
        // A display item that differs from its original, such as a flipped post, gets an
        // attribution header built from the display item.
        if (original != display) {
            flipAttribution = with(CommentaryActions) { display.toCommentary() }
        } else {
            flipAttribution = null
        }

        // Comments by other, non-blocked users, one per author
        val currentUserUserIds = currentUser.sections.filter { it.isUserProfile() }.map { it.remoteId }
        // Keeps "comment" entries not written by the current user and not by blocked users, then
        // keeps one per author userID. All comments whose userID is null collapse into the first
        // of them.
        comments = (
            item.referredByItems
                ?.filter { it.type == "comment" && !it.isAuthor(currentUser) && !currentUser.isBlocked(it.authorSectionLink?.userID) }
                ?.distinctBy { it.authorSectionLink?.userID }
                ?: emptyList()
            )
            .map {
                with(CommentaryActions) {
                    it.toCommentary(
                        showUpdatedAppliedBy = it.authorSectionLink?.remoteid?.let { id -> currentUserUserIds.none { userId -> Section.isSameRemoteId(userId, id) } } ?: true,
                    )
                }
            }.sortedBy { it.isFollowing == false }

        captionItem = with(CommentaryActions) {
            // Image items omit attribution from the caption commentary.
            original.toCommentary(includeAttribution = !item.isImage)
        }
        // A missing avatar becomes an empty string rather than null.
        authorAvatarUrl = original.authorImage?.largestAvailableUrl ?: ""
        authorDisplayName = original.authorDisplayName ?: ""
        authorPostDate = original.dateCreated.toRelativeTimeString(context, false)
        image = original.availableImage

        pinned = item.pinned

        // Enabled flags are set once per bind. Selection and counts are set in updateFromItem(),
        // which the observer reruns when commentary changes.
        coreActionStates.likeState.isEnabled = item.isLikeable && !FlipboardManager.instance.user.isReadOnly()
        coreActionStates.likeState.isLongPressEnabled = !section.hidesSocialCounts()
        coreActionStates.commentState.isEnabled = true
        coreActionStates.flipState.isEnabled = item.canShareLink
        coreActionStates.flipState.isLongPressEnabled = !section.hidesSocialCounts()
        coreActionStates.shareState.isEnabled = item.canShareUrl()

        updateFromItem(item)

        // Whenever the item's commentary changes, the observer refreshes the like, comment and
        // flip counts.
        val mObserver = FeedItem.CommentaryChangedObserver {
            updateFromItem(it)
        }

        // The observer is held by the item only while the view is attached, and is released on
        // detach. A rebind releases the previous item's observer and listener first.
        attachListener?.let { it.onViewDetachedFromWindow(this); removeOnAttachStateChangeListener(it) }
        attachListener = object : View.OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(v: View) {
                item.addObserver(mObserver)
            }

            override fun onViewDetachedFromWindow(v: View) {
                item.removeObserver(mObserver)
            }
        }.also { addOnAttachStateChangeListener(it) }
        // When already attached, the new listener's attach callback will not fire for this
        // binding, so the observer is added directly.
        if (isAttachedToWindow) item.addObserver(mObserver)
    }

    override fun getItem(): FeedItem = item

    override fun getView(): StatusItemComposeView = this

    override fun isEditable(): Boolean = false

    /**
     * Stores the value and reports it as applied. Since topInset is not Compose state, it takes
     * effect on the next composition.
     */
    override fun setTopInset(topInset: Int): Boolean {
        this.topInset = topInset

        return true
    }

    private fun updateFromItem(item: FeedItem) {
        coreActionStates.likeState.isSelected = item.isLiked
        // The section's hidesSocialCounts flag is passed through to the like and flip counts, but
        // not to the comment count.
        coreActionStates.likeState.count = item.commentary.likeCount(section.hidesSocialCounts())
        coreActionStates.commentState.count = item.commentary.commentCount()
        coreActionStates.flipState.count = item.commentary.shareCount(section.hidesSocialCounts())
    }

    private fun openSectionLink(link: ValidSectionLink) {
        val navigator = SectionLinkNavigator.fromSectionLink(link)
        navigator.navigate(context = context, usageEventNavFrom = "layout")
    }

    private fun openMention(commentary: Commentary, mention: MentionActionParams) {
        // The mention is resolved by matching its sectionId among the commentary's own section
        // links. If nothing matches, the click does nothing.
        val sectionLink = commentary.sectionLinks?.find { s -> s.sectionId == mention.sectionId } ?: return
        val navigator = SectionLinkNavigator.fromSectionLink(sectionLink)
        navigator.navigate(context = context, usageEventNavFrom = "layout")
    }

    /**
     * Caption taps, long presses and attribution clicks all land here. It opens comments under the
     * "layout_item" context, with the same FlipActionInfo the comment button uses.
     */
    private fun showItemActions() {
        feedActionsViewModel.openComments(
            context = FeedActionContext(getHostActivity(), section, "layout_item"),
            info = FlipActionInfo.Item(item, allowEarlyExit = true),
        )
    }
}
