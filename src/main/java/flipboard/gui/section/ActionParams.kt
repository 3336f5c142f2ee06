/*
 * Defines the sealed parameter types for item actions (liking, flipping, the overflow menu and
 * sharing) and factory objects that build them under several names. Each factory function maps its
 * arguments onto one subclass and fixes some of its flags, so an action handler only needs to
 * match on the sealed type.
 */
package flipboard.gui.section

import android.view.View
import flipboard.model.FeedItem

/** What a like acts on: the item, and the view a login prompt returns to. */
sealed class AuthorActionParams {
    /**
     * authorizeBackTo may be null.
     */
    class Item(val item: FeedItem, val authorizeBackTo: View?) : AuthorActionParams()
}

/** What a flip acts on: an item, a link (URL) or a whole section. */
sealed class TopicActionParams {
    /**
     * Only the item and backing view are required; the category, tooltip flag and ad event have
     * defaults.
     */
    class Item(
        val item: FeedItem,
        val backingView: View?,
        val magazineCategory: String? = null,
        val noShowTooltip: Boolean = false,
        val adEvent: String? = null,
    ) : TopicActionParams()

    /**
     * linkItem is the link's URL as a string.
     */
    class Link(val linkItem: String, val adEvent: String? = null) : TopicActionParams()

    class Section(val sectionLink: flipboard.service.Section) : TopicActionParams()
}

/**
 * The item overflow menu: the item, its anchor, and the rows it offers: the flip button, the flip
 * label, the music bar to stop, and whether to show like, flip and share.
 */
sealed class MentionActionParams {
    /** The section a tapped mention names; only [Mention] has one. */
    open val sectionId: String? get() = null

    /** A mention tapped in a status or comment text. */
    class Mention(override val sectionId: String) : MentionActionParams()

    /**
     * All show flags default to false, so an Item built with only the item and view offers none of
     * the optional rows; musicBarStop defaults to 0.
     */
    class Item(
        val source: FeedItem,
        val sourceBackingView: View,
        val flipButton: View? = null,
        val flipLabel: View? = null,
        val musicBarStop: Int = 0,
        val showLike: Boolean = false,
        val showFlip: Boolean = false,
        val showShare: Boolean = false,
    ) : MentionActionParams() {
        /** A card without its own like, flip and share buttons asks for them in the menu. */
        constructor(item: FeedItem, view: View, showMoreTopics: Boolean, showOpenProfile: Boolean, showShareOption: Boolean) :
                this(item, view, showLike = showMoreTopics, showFlip = showOpenProfile, showShare = showShareOption)
    }

    /**
     * Always builds an Item, where sbShowSnackbar sets showLike.
     */
    companion object {
        /** A menu with flip and share rows as asked; the snackbar flag shows the like row. */
        fun ItemParams(feedItem: FeedItem, view: View, showFlipAction: Boolean = false, showShareAction: Boolean = false,
                       sbShowSnackbar: Boolean = false): MentionActionParams =
                Item(feedItem, view, showLike = sbShowSnackbar, showFlip = showFlipAction, showShare = showShareAction)
    }
}

/** What a share acts on: an item, or a link with its usage details. */
sealed class CommentActionParams {
    /**
     * Defaults to no comment view and no share option.
     */
    class Item(val item: FeedItem, val shouldShowComment: Boolean = false, val shareOption: String? = null) : CommentActionParams()

    /**
     * The usage details are optional.
     */
    class Link(val linkToShare: String, val feedUsageDetailsJSON: String? = null) : CommentActionParams()

    /**
     * Always returns a Link, built by ShareAction from the section alone.
     */
    companion object {
        /** Sharing a section (a profile, a magazine) shares its link. */
        fun ShareActionInfo(section: flipboard.service.Section, titleRes: Int): CommentActionParams =
                ShareAction.ShareActionInfo(section)
    }
}

/** The like info under its other names. */
object LikeAction {
    /**
     * Both names build the same Item; the view or anchor becomes the view a login prompt returns
     * to.
     */
    fun LikeActionInfo(item: FeedItem, view: View?): AuthorActionParams = AuthorActionParams.Item(item, view)
}

object LikeActionInfo {
    fun Params(item: FeedItem, anchor: View?): AuthorActionParams = AuthorActionParams.Item(item, anchor)
}

/** The flip info under its other names. */
object FlipAction {
    /**
     * The view becomes the backing view; the tooltip flag and ad event keep their defaults.
     */
    fun FlipActionInfo(item: FeedItem, view: View?, magazineCategory: String? = null): TopicActionParams =
            TopicActionParams.Item(item, view, magazineCategory)

    /**
     * Overloaded on the parameter type, so a section gets the Section variant.
     */
    fun FlipActionInfo(section: flipboard.service.Section): TopicActionParams = TopicActionParams.Section(section)
}

object FlipActionInfo {
    fun ForSection(section: flipboard.service.Section): TopicActionParams = TopicActionParams.Section(section)

    /**
     * The flip button is the backing view, and the label is used only when there is no button, so
     * Params(item, null, label) anchors to the label.
     */
    fun Params(item: FeedItem, flipButton: View?, flipLabel: View? = null, musicBarStop: Int = 0): TopicActionParams =
            TopicActionParams.Item(item, flipButton ?: flipLabel)

    /** The comment (item state) info of a status item; [allowEarlyExit] opens straight into the comments. */
    fun Item(item: FeedItem, allowEarlyExit: Boolean = false): ItemStateBase = ItemStateBase.FeedItemState(item, false, allowEarlyExit)
}

/** The share info under its other names. */
object ShareAction {
    /**
     * Falls back from the share URL to the remote id, then to the section id.
     */
    fun ShareActionInfo(section: flipboard.service.Section): CommentActionParams =
            CommentActionParams.Link(section.shareUrl ?: section.remoteId ?: section.sectionId)
}

object ShareActionInfo {
    /**
     * Both names build an Item with no comment view and no share option.
     */
    fun Item(item: FeedItem): CommentActionParams = CommentActionParams.Item(item)

    fun Params(item: FeedItem): CommentActionParams = CommentActionParams.Item(item)
}

/** The overflow-menu info under its other names. */
object MoreAction {
    /** A classic item view has its own flip button, so its menu offers like and share. */
    fun MoreActionInfo(item: FeedItem, view: View, shouldNotifyMoreMenuCreate: Boolean = false): MentionActionParams =
            MentionActionParams.Item(item, view, showLike = true, showShare = true)
}

object MoreActionInfo {
    /**
     * Builds the same params as MoreAction.MoreActionInfo: like and share rows, no flip row.
     */
    fun Item(item: FeedItem, view: View): MentionActionParams = MentionActionParams.Item(item, view, showLike = true, showShare = true)
}

object ItemActions {
    /**
     * Flags pass through by name, with showMore setting the like row; all default to false.
     */
    fun MentionActionParams(item: FeedItem, view: View, showFlip: Boolean = false, showShare: Boolean = false,
                            showMore: Boolean = false): flipboard.gui.section.MentionActionParams =
            flipboard.gui.section.MentionActionParams.Item(item, view, showLike = showMore, showFlip = showFlip,
                    showShare = showShare)
}
