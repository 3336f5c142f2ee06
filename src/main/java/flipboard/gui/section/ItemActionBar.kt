/*
 * Binds one feed item to a vertical bar holding the Compose core actions, a more button, an
 * attribution view, a caption and a comment-box decoration. bind must run first. It stores the
 * item and section, sets each action's enabled and long-press flags, and fills counts when the
 * item has social actions. It also binds attribution and caption and installs click handlers that
 * route through an activity-scoped FeedActionsViewModel. While attached, the bar observes the item
 * so counts can be refreshed through refreshActionStates, and it stops observing on detach.
 */
package flipboard.gui.section

import android.content.Context
import android.util.AttributeSet
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import androidx.activity.viewModels
import extensions.ActivityExtensions
import extensions.ViewExtensions
import flipboard.gui.FLChameleonImageView
import flipboard.gui.FLTextView
import flipboard.gui.ViewBinding
import flipboard.gui.decorations.CommentBoxDecorationView
import flipboard.model.ConfigService
import flipboard.model.FeedItem
import flipboard.service.AppManager
import flipboard.service.Section
import res.AttrRes
import res.ColorRes
import res.DrawableRes
import res.IdRes
import res.LayoutRes
import services.ServiceType
import utils.ViewUtils

class ItemActionBar(context: Context, attrs: AttributeSet) : LinearLayout(context, attrs) {
    var section: Section? = null
    /**
     * Looked up in bind from the item's social service name, falling back to "flipboard" when that
     * name is null.
     */
    private var configService: ConfigService? = null
    private val coreActionsBar: CoreActionsBar by ViewBinding.bindView(this, IdRes.core_actions_bar)
    private val moreButton: FLChameleonImageView by ViewBinding.bindView(this, IdRes.more_button)
    val attribution: ItemActionBarAttribution by ViewBinding.bindView(this, IdRes.attribution)
    private val captionView: FLTextView by ViewBinding.bindView(this, IdRes.caption)
    val commentBoxDecorationView: CommentBoxDecorationView by ViewBinding.bindView(this, IdRes.comment_box_decoration)
    /**
     * One observer per bar, added on attach and removed on detach, so a detached bar stops
     * receiving item updates.
     */
    private val feedItemObserver = ActionBarCommentaryObserver(this)
    /**
     * Set by bind; it gates both count binding and observer registration, so other items never get
     * counts filled or get observed.
     */
    private var hasSocialActions = false
    /**
     * Resolved lazily on first use from this view's activity, so every bar in that activity shares
     * one instance.
     */
    private val feedActionsViewModel: FeedActionsViewModel by ActivityExtensions.getActivity(this).viewModels()

    init {
        LayoutInflater.from(getContext()).inflate(LayoutRes.item_action_bar, this)
        orientation = VERTICAL
        setBackgroundResource(DrawableRes.item_action_bar_background)
    }

    var inverted = false
        set(value) {
            // Only a real change restyles the children, so writing the same value again does
            // nothing.
            if (value != field) {
                field = value
                updateActionBarStyle()

                // Adjust attribution
                val fontColor = if (value) ViewUtils.getAttrColor(context, AttrRes.caption_text_inverted)
                else ViewUtils.getColor(context, ColorRes.caption_text)
                attribution.setInverted(field)

                // Adjust captionView
                captionView.setTextColor(fontColor)
                captionView.setInverted(value)

                // Adjust commentBoxDecorationView
                commentBoxDecorationView.setInverted(value)
            }
        }

    /**
     * Writes only toggle the decoration between VISIBLE and GONE.
     */
    var showCommentBoxDecoration: Boolean = false
        set(value) = commentBoxDecorationView.setVisibility(if (value) View.VISIBLE else View.GONE)

    var item: FeedItem? = null

    /**
     * Example: under a 200dp height limit the caption and decoration are hidden even when caption
     * text exists. Above 300dp both show if the text is non-empty, and a size of 0 hides them.
     * This runs before super so the children are measured with the new visibility.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val h = MeasureSpec.getSize(heightMeasureSpec)
        val showCaption =
            h > TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 300f, resources.displayMetrics) && captionView.text.isNotEmpty()

        captionView.visibility = if (showCaption) View.VISIBLE else View.GONE
        showCommentBoxDecoration = showCaption

        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
    }

    fun bind(section: Section, item: FeedItem, itemView: View) {
        this.item = item
        this.section = section
        configService = AppManager.instance.getConfigService(item.socialServiceName() ?: "flipboard")

        val coreActionStates = coreActionsBar.coreActionStates
        // Like is enabled only for likeable items and users who are not read-only. Restricted
        // sections turn off the long press of like and flip.
        coreActionStates.likeState.isEnabled = item.isLikeable && !AppManager.instance.getUser().isReadOnly()
        // Comment is always enabled, flip depends on canShareLink, and share depends on
        // canShareUrl.
        coreActionStates.likeState.isLongPressEnabled = !section.isRestricted()
        coreActionStates.commentState.isEnabled = true
        coreActionStates.flipState.isEnabled = item.canShareLink
        coreActionStates.flipState.isLongPressEnabled = !section.isRestricted()
        coreActionStates.shareState.isEnabled = item.canShareUrl()
        // Restyles from the current inverted value, because the setter restyles only when the
        // value changes.
        updateActionBarStyle()
        // Only items with a social activity id or from the flipboard service get counts and,
        // later, an observer.
        hasSocialActions = item.socialActivityId != null || item.service == ServiceType.flipboard.name
        if (hasSocialActions) {
            bindCoreActionStates(item)
        }

        // When there is no attribution it is made INVISIBLE, not GONE, so its space is kept. The
        // value from the bind call becomes the caption source.
        val attributionItem: FeedItem? = when {
            item.hasItemActionBarAttribution() -> {
                attribution.visibility = View.VISIBLE
                attribution.bindItemAttribution(section, item)
            }
            item.isStatus -> {
                attribution.visibility = View.VISIBLE
                attribution.bindStatus(section, item)
            }
            else -> {
                attribution.visibility = INVISIBLE
                null
            }
        }
        // The caption is the attribution item's plain text, so no attribution means a null caption
        // and no decoration.
        bindCaption(attributionItem, attributionItem?.plainText)

        // The providers capture this call's item, section and itemView. Reassigning the handler on
        // every bind keeps a recycled bar from acting on an earlier item.
        coreActionsBar.onCoreActionClick = feedActionsViewModel.createCoreActionClickHandler(
            provideContext = {
                FeedActionContext(
                    activity = ActivityExtensions.getActivity(this),
                    section = section,
                    navFrom = "layout"
                )
            },
            provideLikeInfo = {
                AuthorActionParams.Item(
                    item = item,
                    authorizeBackTo = itemView
                )
            },
            provideCommentInfo = {
                ItemStateBase.FeedItemState(item, nodetail = item.isStatus)
            },
            provideFlipInfo = {
                TopicActionParams.Item(
                    item = item,
                    backingView = itemView,
                    magazineCategory = item.topicName
                )
            },
            provideShareInfo = {
                CommentActionParams.Item(item = item)
            }
        )

        // The clicked view itself anchors the overflow menu.
        moreButton.setOnClickListener {
            feedActionsViewModel.showMoreMenu(
                FeedActionContext(
                    activity = ActivityExtensions.getActivity(this),
                    section = section,
                    navFrom = "layout"
                ),
                MentionActionParams.Item(
                    source = item,
                    sourceBackingView = it
                )
            )
        }
    }

    /**
     * Retweet-text items get a blank caption, yet the decoration still follows whether a caption
     * was passed. The click listener is set or cleared on every call, so no earlier item's
     * listener remains.
     */
    fun bindCaption(item: FeedItem?, caption: String?) {
        captionView.text = if (item != null && item.isRetweetText()) null else caption
        showCommentBoxDecoration = caption != null
        // Copies the property into a local so the smart cast to non-null holds inside the
        // listener.
        val section = section
        if (item != null && section != null && caption != null) {
            captionView.setOnClickListener { view: View ->
                feedActionsViewModel.openComments(
                    FeedActionContext(
                        activity = ActivityExtensions.getActivity(this),
                        section = section,
                        navFrom = "layout_item"
                    ),
                    ItemStateBase.FeedItemState(
                        item = item,
                        nodetail = true
                    )
                )
            }
        } else {
            captionView.setOnClickListener(null)
        }
    }

    /**
     * Restricted sections pass true to the like and flip count methods, while the comment count
     * takes no flag; a null section counts as not restricted.
     */
    private fun bindCoreActionStates(item: FeedItem) {
        val states = coreActionsBar.coreActionStates
        val commentary = item.commentary
        states.likeState.count = commentary.likeCount(section != null && section!!.isRestricted())
        states.likeState.isSelected = item.isLiked
        states.commentState.count = commentary.commentCount()
        states.flipState.count = commentary.shareCount(section != null && section!!.isRestricted())
    }

    private fun updateActionBarStyle() {
        coreActionsBar.backgroundAlwaysDark = inverted
        ViewExtensions.setInvertedTint(moreButton, inverted, false)
    }

    /**
     * Registers the observer again and reloads the counts, since they may have changed while the
     * bar was detached.
     */
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        if (hasSocialActions) {
            item?.apply {
                addObserver(feedItemObserver)
                bindCoreActionStates(this)
            }
        }
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        if (hasSocialActions) {
            item?.removeObserver(feedItemObserver)
        }
    }

    companion object {
        /**
         * Lets the feed item observer refresh the action counts through the private binding method.
         */
        @JvmStatic
        fun refreshActionStates(bar: ItemActionBar, item: FeedItem) {
            bar.bindCoreActionStates(item)
        }
    }
}
