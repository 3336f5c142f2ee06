/*
 * Builds the Compose pieces of a comment thread: a count header, the comment input row, a single
 * comment with its author header and body, a sheet drag handle and a reply banner. The composables
 * hold no shared state; the caller owns the text, mentions, reply state and selection, and learns
 * of changes only through the callbacks passed in. The only local state is the input field's flag
 * for whether it holds text. All colors, strings and icons come from resources, so theming changes
 * stay in resource files.
 */
package com.flipboard.commentary

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import button.ActionButton
import button.ActionIconButton

import com.flipboard.data.models.Commentary

import commentitem.Action
import commentitem.CommentDots
import commentitem.CommentItemVerticalDivider
import commentitem.SectionHeader

import coreaction.CoreActionType
import coreaction.Mention

import coreactionview.CoreActionsEditText
import coreactionview.CoreActionsText

import datetime.timeAgo

import image.ImageAsync

import resources.R

import typography.TextStyles

@Composable
fun CommentCount(count: Int) {
    // The singular string is chosen only when count is exactly 1; 0 and any larger number use the
    // plural. Count is also passed as the format argument, so 3 renders through the plural string
    // with 3.
    SectionHeader(
        stringResource(
            if (count == 1) R.string.comment_count_single else R.string.comment_count_plural,
            count
        )
    )
}

/**
 * The avatar, bordered text box and post button sit in one row. Typed text goes to
 * onCommentUpdated and mention changes to onMentionUpdated; nothing is stored here apart from the
 * text flag.
 */
@Composable
fun CommentInputField(
    replyState: ReplyState,
    enabled: Boolean,
    avatarUrl: String?,
    currentMentions: List<Mention>,
    currentUserName: () -> String?,
    imageLoader: flipboard.util.ImageLoader,
    getMentionsString: () -> CoreActionType,
    onCommentUpdated: (String) -> Unit,
    onMentionUpdated: (Boolean) -> Unit,
    onPostComment: () -> Unit,
    onEditTextCreated: (androidx.appcompat.widget.AppCompatEditText) -> Unit
) {
    // Tracks whether the field holds text, which highlights the post button
    var hasText by remember { mutableStateOf(getMentionsString().text.isNotEmpty()) }
    Row(
        modifier = Modifier
            .wrapContentHeight()
            .fillMaxWidth()
            .background(colorResource(R.color.bezel_secondary))
            .padding(16.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // A missing user name falls back to an empty content description rather than null.
        ImageAsync(
            size = 40.dp,
            contentDescription = currentUserName() ?: "",
            url = avatarUrl,
            backgroundColor = colorResource(R.color.avatar_placeholder)
        )
        Spacer(modifier = Modifier.size(8.dp))
        // The clip is applied before the background, so the background fill follows the rounded
        // corners; the border uses the same 4dp shape so the two line up.
        Row(
            modifier = Modifier
                .wrapContentHeight()
                .fillMaxWidth()
                .clip(RoundedCornerShape(4.dp))
                .border(1.dp, colorResource(R.color.input_border), RoundedCornerShape(4.dp))
                .background(colorResource(R.color.bezel_primary)),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // With weight 1f the editor takes whatever width the post button leaves, and it grows
            // to at most 10 lines. isReplying is true only for ReplyState.Replying.
            CoreActionsEditText(
                modifier = Modifier
                    .weight(1f)
                    .padding(horizontal = 12.dp, vertical = 10.5.dp),
                imageLoader = imageLoader,
                isReplying = replyState == ReplyState.Replying,
                hint = stringResource(R.string.comment_input_hint),
                maxLines = 10,
                currentMentions = currentMentions,
                getMentionsString = getMentionsString,
                onTextChanged = {
                    onCommentUpdated(it)
                    hasText = it.isNotEmpty()
                },
                onMentionUpdated = onMentionUpdated,
                onEditTextCreated = onEditTextCreated
            )
            // enabled comes straight from the caller, while isActive follows the local text flag;
            // a field holding only text cleared back to empty reports isActive false.
            ActionButton(
                text = stringResource(R.string.post_comment),
                onClick = { onPostComment() },
                modifier = Modifier.padding(start = 0.dp, top = 8.dp, end = 12.dp, bottom = 8.dp),
                enabled = enabled,
                isActive = hasText
            )
        }
    }
}

@Composable
fun CommentaryItem(
    commentary: Commentary,
    canModifyComment: Boolean,
    showDivider: Boolean,
    overflowOptions: List<Action>,
    onReplySelect: () -> Unit,
    onReplyUnselect: () -> Unit,
    onClickAuthor: () -> Unit,
    onMentionSelected: (Mention) -> Unit
) {
    // Replies get a 64dp start inset against 16dp for top-level comments. 64 is 16 padding + 32
    // avatar + 16 spacer, so a reply's avatar lines up with the parent comment's name column.
    Column(
        Modifier
            .fillMaxWidth()
            .background(colorResource(R.color.bezel_primary))
            .padding(start = (if (commentary.isReply()) 64 else 16).dp, top = 16.dp, end = 16.dp, bottom = 16.dp)
    ) {
        Row(verticalAlignment = Alignment.Top) {
            // The avatar and the author name below both call onClickAuthor, so both open the same
            // author action.
            ImageAsync(
                size = 32.dp,
                contentDescription = commentary.getAuthorName() ?: "",
                url = commentary.getAuthorImage()?.getUrl(),
                backgroundColor = colorResource(R.color.avatar_placeholder),
                borderWidth = 0.75.dp,
                onClick = onClickAuthor
            )
            Spacer(modifier = Modifier.width(16.dp))
            // weight 1f lets the name and time column take the space left after the avatar and the
            // 32dp icons on the right.
            Column(Modifier.weight(1f)) {
                Text(
                    text = commentary.getAuthorName() ?: "",
                    modifier = Modifier.clickable(onClick = onClickAuthor),
                    color = colorResource(R.color.text_primary),
                    style = TextStyles.Bold.title
                )
                Spacer(modifier = Modifier.height(2.dp))
                // A null timestamp renders an empty Text, so the row keeps its second line.
                val timestamp = commentary.getTimeagoTimestamp()
                Text(
                    text = timestamp?.let { timeAgo(it, LocalContext.current, false) } ?: "",
                    color = colorResource(R.color.text_tertiary),
                    style = TextStyles.Regular.small
                )
            }
            // The reply toggle appears only when canModifyComment is true; its selected state is
            // driven by showDivider, and toggling it reports through onReplySelect and
            // onReplyUnselect instead of changing anything here.
            if (canModifyComment) {
                CommentItemVerticalDivider(
                    modifier = Modifier.size(32.dp),
                    isSelected = showDivider,
                    color = colorResource(R.color.icon_tertiary),
                    onSelect = onReplySelect,
                    onUnselect = onReplyUnselect
                )
            }
            // The overflow dots are always shown and receive the commentary and its actions.
            CommentDots(
                modifier = Modifier.size(32.dp),
                tint = colorResource(R.color.icon_tertiary),
                commentary = commentary,
                overflowOptions = overflowOptions
            )
        }
        // The tokens are built when this item first composes and again whenever a different
        // commentary is passed to it; other recompositions reuse them.
        val coreActionTokens = remember(commentary) { CoreActionType.create(commentary) }
        // The 48dp start inset is the 32dp avatar plus the 16dp spacer, so the body text starts
        // under the author name. Mention taps go to onMentionSelected.
        CoreActionsText(
            coreActionTokens = coreActionTokens,
            modifier = Modifier.padding(start = 48.dp, top = 8.dp, end = 8.dp),
            style = TextStyles.Regular.body,
            color = colorResource(R.color.text_primary),
            onClickAction = onMentionSelected,
            linkColor = colorResource(R.color.accent)
        )
    }
}

@Composable
fun DragHandle(color: Color) {
    // Centers the handle in a full-width strip 16dp tall, leaving 5dp above and below the 6dp bar.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .height(16.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // RoundedCornerShape(50) uses 50 percent corners, so the 6dp tall bar gets fully round
        // ends with a 3dp radius.
        Box(
            Modifier
                .width(32.dp)
                .height(6.dp)
                .clip(RoundedCornerShape(50))
                .background(color)
        )
    }
}

@Composable
fun ReplyContextBanner(replyingToName: String, onReplyCancelled: () -> Unit) {
    // Shows who is being replied to, with a close button at the start that reports cancellation to
    // the caller.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(colorResource(R.color.reply_banner_background)),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The wrapping lambda calls onReplyCancelled only when tapped; the banner does not hide
        // itself.
        ActionIconButton(
            painter = painterResource(R.drawable.ic_close),
            onClick = { onReplyCancelled() },
            size = 36.dp,
            iconSize = 20.dp,
            tint = colorResource(R.color.accent)
        )
        // The start padding is 0 because the 36dp close button already supplies the gap. Long
        // names are cut to one line with an ellipsis and never wrap.
        Text(
            text = stringResource(R.string.replying_to, replyingToName),
            modifier = Modifier.padding(start = 0.dp, top = 8.dp, end = 8.dp, bottom = 8.dp),
            color = colorResource(R.color.reply_banner_text),
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
            style = TextStyles.Regular.caption
        )
    }
}
