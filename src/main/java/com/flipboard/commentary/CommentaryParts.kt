/*
 * Provides the Compose pieces of the commentary sheet: headers, tabs, the comment input, and the
 * lazy list of a thread or of mention suggestions. The pieces reach shared state by fetching
 * CommentaryViewModel and MentionsViewModel from the view tree's ViewModelStoreOwner, so they all
 * see the same instances the hosting fragment holds. They read the draft, the reply target and the
 * display type from it, and call it to post, reply, cancel or raise confirmation dialogs. Outside
 * a view tree with such an owner, sheetViewModel fails on its !!. Picked mentions are kept as
 * suggestions and mapped to character ranges in the draft when needed.
 */
package com.flipboard.commentary

import androidx.appcompat.widget.AppCompatEditText
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.findViewTreeViewModelStoreOwner
import button.ActionIconButton
import com.flipboard.data.models.Commentary
import com.flipboard.data.models.ValidSectionLink
import com.flipboard.mentions.MentionsViewModel
import commentitem.Action
import core.CommentItem
import core.CommentThread
import core.CommentaryDisplayType
import coreaction.CoreActionType
import coreaction.Mention
import flipboard.model.FeedItem
import flipboard.model.toValidSectionLink
import flipboard.service.FlipboardManager
import flipboard.util.ImageLoader
import image.ImageAsync
import resources.R
import suggestions.MentionSuggestion
import typography.TextStyles

/** The sheet's view model of type [T]: the one its fragment holds. */
@Composable
inline fun <reified T : ViewModel> sheetViewModel(): T = ViewModelProvider(LocalView.current.findViewTreeViewModelStoreOwner()!!)[T::class.java]

/**
 * A dismissible strip with the close icon first, which calls onDismiss, followed by the text; it
 * holds no state of its own.
 */
@Composable
fun ActionInfoBanner(text: String, onDismiss: () -> Unit) {
    Row(Modifier.fillMaxWidth().background(colorResource(R.color.reply_banner_background)), verticalAlignment = Alignment.CenterVertically) {
        ActionIconButton(painterResource(R.drawable.ic_close), onDismiss, 36.dp, 20.dp, colorResource(R.color.accent))
        Text(text, color = colorResource(R.color.reply_banner_text), style = TextStyles.Regular.caption)
    }
}

private fun mentionsIn(text: String, picked: List<MentionSuggestion>) = picked.mapNotNull { mention ->
    text.indexOf(mention.referringText).takeIf { it >= 0 }?.let { Mention(it, it + mention.referringText.length, mention.link) }
}

/** The comment being written: the reply banner, and the text field with its post button. */
@Composable
fun CommentInput(commentReplyState: CommentReplyState, currentMentions: List<MentionSuggestion>, onInputViewCreated: (AppCompatEditText) -> Unit) {
    // Both view models come from the sheet's owner, so the draft and the mention state are shared
    // with the rest of the sheet.
    val viewModel = sheetViewModel<CommentaryViewModel>()
    val mentions = sheetViewModel<MentionsViewModel>()
    val account = FlipboardManager.instance.user.getAccount("flipboard")
    // Null unless the state is Replying; in that case the banner names the person being replied
    // to.
    val replying = commentReplyState as? CommentReplyState.Replying
    Column {
        // Dismissing the banner cancels the reply.
        replying?.let { ReplyContextBanner(it.to.authorDisplayName ?: "", viewModel::cancelReply) }
        // The field is disabled only while Posting. Each text change updates the draft and feeds
        // the mentions view model, so suggestions follow the typing, and getMentionsString
        // recomputes the mention ranges from the draft whenever it is asked.
        CommentInputField(
            if (replying != null) ReplyState.Replying else ReplyState.None, commentReplyState != CommentReplyState.Posting, account?.avatarUrl(),
            mentionsIn(viewModel.draft, currentMentions), { account?.name }, ImageLoader,
            getMentionsString = { CoreActionType(viewModel.draft, mentionsIn(viewModel.draft, currentMentions)) },
            onCommentUpdated = {
                viewModel.draft = it
                mentions.onTextChanged(it)
            },
            onMentionUpdated = mentions::onMentionQuery,
            onPostComment = { viewModel.postComment(currentMentions) },
            onEditTextCreated = onInputViewCreated,
        )
    }
}

/** The suggestions for a mention being typed, or else the comment count and the thread. */
fun LazyListScope.commentThreadItems(
    commentThread: CommentThread, mentionSuggestions: List<MentionSuggestion>, commentIndex: Int, imageLoader: ImageLoader,
    onCommentAction: (CommentActionInfo) -> Unit, onMentionClick: (MentionSuggestion, List<ValidSectionLink>?) -> Unit,
    onSectionLinkClick: (ValidSectionLink) -> Unit,
) {
    // While there are suggestions, only they are listed. The early return hides the count and the
    // comments, so the list switches wholly between the two modes.
    if (mentionSuggestions.isNotEmpty()) {
        items(mentionSuggestions, key = { "mention_" + it.sectionId }) {
            // The banner text is resolved while the row is composed, so it is ready when the row
            // is tapped. A missing link title falls back to the section id.
            val banner = stringResource(R.string.mentioning, it.link.title ?: it.sectionId)
            // A tap hands the banner text and the suggestion to onCommentAction.
            UserRow(it.link.title, it.link.imageUrl?.url, null, imageLoader) { onCommentAction(CommentActionInfo(banner, it)) }
        }
        return
    }
    item(key = "commentCount") { CommentCount(commentThread.commentCount) }
    // Rows are keyed by comment id, so each row keeps its state when the list updates.
    itemsIndexed(commentThread.comments, key = { _, comment -> comment.id ?: "" }) { index, comment ->
        val viewModel = sheetViewModel<CommentaryViewModel>()
        // ask stores the comment as the view model's target before it raises a dialog flag, so the
        // dialog knows which comment it acts on.
        fun ask(dialog: () -> Unit) = { viewModel.target = comment; dialog() }
        // The user's own comments offer only delete; other people's offer report and block.
        val options = if (comment.userId == FlipboardManager.instance.user.uid) {
            listOf(Action(stringResource(R.string.delete), ask { viewModel.showDeleteConfirmationDialog = true }))
        } else listOf(Action(stringResource(R.string.report), ask { viewModel.showReportConfirmationDialog = true }),
            Action(stringResource(R.string.block), ask { viewModel.showBlockUserConfirmationDialog = true }))
        // Passes the item's commenting flag and whether this row sits at commentIndex. The author
        // tap opens the comment's first profile link and does nothing without one. A mention tap
        // wraps the mention's link as a suggestion, together with the comment's section links.
        CommentaryItem(comment, viewModel.commentItem.isCommentingEnabled, index == commentIndex, options, { viewModel.replyTo(comment) },
            viewModel::cancelReply, { comment.sectionLinks?.firstOrNull { it.isProfile }?.let(onSectionLinkClick) },
            { mention -> onMentionClick(MentionSuggestion(mention.link), comment.sectionLinks) })
    }
}

/** The sheet's tabs: comments, likes and flips. */
@Composable
private fun CommentaryTabs() {
    val viewModel = sheetViewModel<CommentaryViewModel>()
    Row {
        // The tabs come in a fixed order. The selected type is drawn in the accent colour, and a
        // tap asks the view model to switch.
        mapOf(CommentaryDisplayType.COMMENTS to R.string.comments_tab, CommentaryDisplayType.LIKES to R.string.likes_tab, CommentaryDisplayType.FLIPS to R.string.flips_tab)
            .forEach { (type, label) ->
                Text(stringResource(label), Modifier.clickable { viewModel.onOpenTabSelection(type) }.padding(16.dp, 8.dp), style = TextStyles.Bold.title,
                    color = colorResource(if (viewModel.displayType == type) R.color.accent else R.color.text_tertiary))
            }
    }
}

/** The item's title, or an author and their text (its first three lines unless [full]), above the [tabs] if asked. */
@Composable
private fun Header(title: String?, author: Commentary?, full: Boolean, tabs: Boolean, imageLoader: ImageLoader, onSectionLinkClick: (ValidSectionLink) -> Unit) {
    Column(Modifier.fillMaxWidth().background(colorResource(R.color.bezel_secondary))) {
        // The author row appears only when there is an author; its tap opens the author's first
        // section link, if there is one.
        author?.let { UserRow(it.authorDisplayName, it.authorImage?.smallestUrl, null, imageLoader) { it.sectionLinks?.firstOrNull()?.let(onSectionLinkClick) } }
        // Collapsed text shows at most three lines, and full lifts the cap.
        Text(title ?: "", Modifier.padding(16.dp, 8.dp), color = colorResource(R.color.text_primary), style = TextStyles.Bold.title,
            maxLines = if (full) Int.MAX_VALUE else 3)
        // Flip attributions pass false here, so only the item and status headers carry tabs.
        if (tabs) CommentaryTabs()
    }
}

/**
 * Falls back to the stripped excerpt when there is no title. It has no author, stays collapsed,
 * shows the tabs, and ignores section link taps.
 */
@Composable
fun ItemHeader(commentItem: CommentItem) = Header(commentItem.feedItem.title ?: commentItem.feedItem.strippedExcerptText, null, false, true, ImageLoader) {}

@Composable
fun StatusHeader(commentItem: CommentItem, shouldShowFullCaption: Boolean, imageLoader: ImageLoader, onSectionLinkClick: (ValidSectionLink) -> Unit) {
    // The item is converted into a Commentary through CommentaryActions, which then supplies both
    // the text and the author row.
    val status = mapping.CommentaryActions.run { commentItem.feedItem.toCommentary() }
    Header(status.text, status, shouldShowFullCaption, true, imageLoader, onSectionLinkClick)
}

@Composable
fun FlipAttributionHeader(flipAttribution: Commentary, shouldShowFullCaption: Boolean, commentItem: CommentItem, imageLoader: ImageLoader,
                          onSectionLinkClick: (ValidSectionLink) -> Unit) = Header(flipAttribution.text, flipAttribution, shouldShowFullCaption, false, imageLoader, onSectionLinkClick)

/**
 * A count of 1 picks the singular string; any other count, including 0, picks the plural.
 */
@Composable
fun CommentaryCountHeader(count: Int) =
    commentitem.SectionHeader(stringResource(if (count == 1) R.string.commentary_count_single else R.string.commentary_count_plural, count))

/** A person who liked or flipped the item; a flip also names the magazine it went into, which a tap opens. */
@Composable
fun CommentaryUserRow(commentary: FeedItem, imageLoader: ImageLoader, onSectionLinkClick: (ValidSectionLink) -> Unit) {
    // When the item has a section, the row names it and a tap opens it. Otherwise the tap falls
    // back to the author's section link, and with neither nothing opens.
    val section = commentary.section
    UserRow(commentary.authorDisplayName, commentary.authorImage?.smallestUrl, section?.let { stringResource(R.string.flipped_into, it.title ?: "") }, imageLoader) {
        (section?.remoteid?.let { ValidSectionLink(it, section.feedType, section.title) } ?: commentary.authorSectionLink?.toValidSectionLink())?.let(onSectionLinkClick)
    }
}

@Composable
private fun UserRow(name: String?, avatarUrl: String?, detail: String?, imageLoader: ImageLoader, onClick: () -> Unit) {
    // clickable comes before padding, so the padding lies inside the click area.
    Row(Modifier.fillMaxWidth().clickable(onClick = onClick).padding(16.dp, 8.dp), verticalAlignment = Alignment.CenterVertically) {
        // A 32 dp avatar; a missing avatar URL is passed on as null, along with the placeholder
        // colour.
        ImageAsync(32.dp, name ?: "", avatarUrl, colorResource(R.color.avatar_placeholder), loader = imageLoader)
        Column(Modifier.padding(start = 12.dp)) {
            Text(name ?: "", color = colorResource(R.color.text_primary), style = TextStyles.Bold.title)
            // The second line appears only when detail is given, such as the flipped-into
            // magazine.
            detail?.let { Text(it, color = colorResource(R.color.text_tertiary), style = TextStyles.Regular.small) }
        }
    }
}
