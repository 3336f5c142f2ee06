/*
 * Turns action requests from item views into calls on CommentaryActions, SocialActions and
 * FeedActionMenus. Every handler takes a FeedActionContext (activity, section, origin, usage
 * filter, stack flags) and a params object whose type picks the action. A params type a handler
 * does not match leaves the call doing nothing, and several handlers also return early when the
 * section is null. createCoreActionClickHandler ties these handlers to the action bar: the
 * returned lambda calls its providers again on every click, so each click uses the values they
 * give at that moment.
 */
package flipboard.gui.section

import actions.SocialActions
import androidx.lifecycle.ViewModel
import flipboard.util.CommentaryActions

/**
 * Has no fields; every method works only from its arguments.
 */
class FeedActionsViewModel : ViewModel() {
    /**
     * The section may be null here and is passed through as is; link flips take no section at all.
     */
    fun handleFlip(context: FeedActionContext, info: TopicActionParams) {
        when (info) {
            is TopicActionParams.Item -> {
                CommentaryActions.flipItem(
                    activity = context.activity,
                    feedItem = info.item,
                    section = context.section,
                    anchorView = info.backingView,
                    navFrom = context.navFrom,
                    magazineCategory = info.magazineCategory,
                    noShowTooltip = info.noShowTooltip,
                    adEvent = info.adEvent,
                    replaceStack = context.replaceStack,
                    usageFilter = context.usageFilter
                )
            }
            is TopicActionParams.Link -> {
                CommentaryActions.flipLink(
                    activity = context.activity,
                    linkItem = info.linkItem,
                    navFrom = context.navFrom,
                    adEvent = info.adEvent
                )
            }
            is TopicActionParams.Section -> {
                CommentaryActions.flipSection(
                    activity = context.activity,
                    sectionLinkItem = info.sectionLink,
                    section = context.section,
                    navFrom = context.navFrom
                )
            }
        }
    }

    /**
     * Only item params are handled, and a missing section ends the call before the overflow menu
     * is built.
     */
    fun showMoreMenu(context: FeedActionContext, info: MentionActionParams) {
        if (info is MentionActionParams.Item) {
            val section = context.section ?: return
            FeedActionMenus.showOverflowMenu(
                context.activity,
                info.sourceBackingView,
                info.source,
                section,
                info.flipButton,
                info.flipLabel,
                info.musicBarStop,
                info.showLike,
                info.showFlip,
                info.showShare,
                context.allowRestore,
                context.replaceStack,
                context.usageFilter
            )
        }
    }

    /**
     * Unlike handleFlip, a missing section ends the call before the params type is checked.
     */
    fun toggleLike(context: FeedActionContext, info: AuthorActionParams) {
        val section = context.section ?: return
        if (info is AuthorActionParams.Item) {
            CommentaryActions.toggleLike(
                activity = context.activity, /* activity = */
                section = section, /* section = */
                itemToLike = info.item, /* itemToLike = */
                navFrom = context.navFrom, /* navFrom = */
                authorizeBackTo = info.authorizeBackTo, /* authorizeBackTo = */
                replaceStack = context.replaceStack, /* replaceStack = */
                usageFilter = context.usageFilter /* usageFilter = */
            )
        }
    }

    /**
     * Only FeedItemState params open comments; simple, nodetail and dark are passed on unchanged
     * as display options.
     */
    fun openComments(context: FeedActionContext, info: ItemStateBase) {
        val section = context.section ?: return
        ((info as? ItemStateBase.FeedItemState) ?: return).let {
            SocialActions.openComments(
                context.activity,
                section,
                it.item,
                context.navFrom,
                it.simple,
                it.nodetail,
                it.dark,
                context.usageFilter
            )
        }
    }

    /**
     * Reached from a long press on like; needs a section and FeedItemState params, or it does
     * nothing.
     */
    fun onLikeWithMagazine(context: FeedActionContext, info: ItemStateBase) {
        val section = context.section ?: return
        ((info as? ItemStateBase.FeedItemState) ?: return).let {
            // dark is what decides directShare here and in the flip variant.
            SocialActions.likeWithMagazine(
                activity = context.activity,
                section = section,
                itemState = it.item,
                navFrom = context.navFrom,
                directShare = it.dark,
                usageFilter = context.usageFilter
            )
        }
    }

    /**
     * Long-press counterpart of handleFlip, with the same section and params rules as
     * onLikeWithMagazine.
     */
    fun onFlipWithMagazine(context: FeedActionContext, info: ItemStateBase) {
        val section = context.section ?: return
        ((info as? ItemStateBase.FeedItemState) ?: return).let {
            SocialActions.flipWithMagazine(
                activity = context.activity,
                section = section,
                itemToFlip = it.item,
                navFrom = context.navFrom,
                directShare = it.dark,
                usageFilter = context.usageFilter
            )
        }
    }

    /**
     * The section may be null for item shares; link shares take no section and pass their own
     * usage details JSON instead.
     */
    fun onShare(context: FeedActionContext, info: CommentActionParams) {
        when (info) {
            is CommentActionParams.Item -> {
                CommentaryActions.shareItem(
                    activity = context.activity,
                    itemToShare = info.item,
                    section = context.section,
                    navFrom = context.navFrom,
                    usageFilter = context.usageFilter,
                    shouldShowComment = info.shouldShowComment,
                    shareOption = info.shareOption,
                    replaceStack = context.replaceStack
                )
            }
            is CommentActionParams.Link -> {
                CommentaryActions.shareLink(
                    activity = context.activity,
                    linkItem = info.linkToShare,
                    navFrom = context.navFrom,
                    usageFilter = context.usageFilter,
                    feedUsageDetailsJSON = info.feedUsageDetailsJSON
                )
            }
        }
    }

    /**
     * Builds a handler for core action clicks that reads the current context and action params
     * from the given providers. When the Boolean flag is set, likes and flips use their
     * magazine variants instead.
     */
    fun createCoreActionClickHandler(
        provideContext: () -> FeedActionContext,
        provideLikeInfo: () -> AuthorActionParams,
        provideCommentInfo: () -> ItemStateBase,
        provideFlipInfo: () -> TopicActionParams,
        provideShareInfo: () -> CommentActionParams
    ): (CoreActionType, Boolean) -> Unit {
        // The Boolean is the long-press flag from the button. Example: a long press on LIKE calls
        // onLikeWithMagazine with the comment info provider's value, while a tap calls toggleLike
        // with the like info provider. FLIP pairs handleFlip with the flip provider in the same
        // way. COMMENT and SHARE ignore the flag, and any other type does nothing.
        return { type, options ->
            when (type) {
                CoreActionType.LIKE -> if (options) onLikeWithMagazine(provideContext(), provideCommentInfo())
                else toggleLike(provideContext(), provideLikeInfo())
                CoreActionType.COMMENT -> openComments(provideContext(), provideCommentInfo())
                CoreActionType.FLIP -> if (options) onFlipWithMagazine(provideContext(), provideCommentInfo())
                else handleFlip(provideContext(), provideFlipInfo())
                CoreActionType.SHARE -> onShare(provideContext(), provideShareInfo())
                else -> {}
            }
        }
    }
}
