/*
 * Stateless Compose pieces of the status card: every public function draws from the data passed in
 * and turns each tap into one of its callbacks, leaving all action to the caller. The private
 * AuthorName, CommentText and AvatarPlaceholder are shared, so names, comment text and avatars
 * behave the same in the flip header, the comments and the author row.
 */
package flipboard.gui.section.item

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.flipboard.data.models.Commentary
import com.flipboard.data.models.ValidSectionLink
import flipboard.gui.section.CoreActionStates
import flipboard.gui.section.CoreActionType
import flipboard.gui.section.MentionActionParams
import flipboard.gui.section.drawCoreActionsBar
import mentions.MentionedText
import mentions.findAuthorLink
import mentionui.MentionTextView
import res.ColorRes
import res.StringRes
import textui.TextStyles

/*
 * The parts of the status card (StatusItemComposeView) drawn in Compose: the flip attribution
 * header, the comments, the author header and the core actions bar. Avatars are plain
 * placeholders with the person's initial; no image is loaded.
 */

/**
 * "[author] flipped into [link]", with the flipper's caption under it. The name opens the
 * author, the link opens the section flipped into, the caption opens the item's actions and its
 * mentions open the mentioned sections.
 */
@Composable
fun FlipAttributionHeader(
    attribution: Commentary,
    attributionLink: ValidSectionLink,
    onClick: () -> Unit,
    onMentionClick: (MentionActionParams) -> Unit,
    onPrimaryLinkClick: () -> Unit,
    onAuthorClick: () -> Unit,
) {
    // The 32 dp side padding matches the comments and the author row, so the parts line up.
    Column(modifier = Modifier.fillMaxWidth().padding(horizontal = 32.dp, vertical = 16.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The flipper's avatar is 24 dp, the same size used for comment avatars.
            AvatarPlaceholder(attribution.authorDisplayName, 24)
            Spacer(Modifier.width(8.dp))
            // A missing name shows as empty text but stays clickable.
            Text(
                text = attribution.authorDisplayName ?: "",
                color = colorResource(ColorRes.text_primary),
                fontWeight = FontWeight.Bold,
                fontSize = 14.sp,
                modifier = Modifier.clickable(onClick = onAuthorClick),
            )
            // Spaces on both sides separate the three texts sharing one Row; only the name and the
            // link react to taps.
            Text(
                text = " " + stringResource(StringRes.item_card_flipped_into) + " ",
                color = colorResource(ColorRes.text_secondary),
                fontSize = 14.sp,
            )
            Text(
                text = attributionLink.title ?: "",
                color = colorResource(ColorRes.text_link),
                fontSize = 14.sp,
                modifier = Modifier.clickable(onClick = onPrimaryLinkClick),
            )
        }
        // The caption is drawn only when it has text, and is held to three lines.
        if (!attribution.text.isNullOrEmpty()) {
            CommentText(attribution, 3, onMentionClick, onClick)
        }
    }
}

/**
 * Comments by others on the status: each with its author's name and the text. A name opens the
 * commenter (the reader's own profile for their own comments), the username opens the
 * commenter's profile on their service, and a comment's text opens the item's actions.
 */
@Composable
fun StatusComments(
    comments: List<Commentary>,
    currentUserId: String?,
    onMentionClick: (Commentary, MentionActionParams) -> Unit,
    onAuthorClick: (Commentary) -> Unit,
    onUserClick: (Commentary) -> Unit,
    onProfileClick: (Commentary) -> Unit,
    onClick: () -> Unit,
) {
    Column(modifier = Modifier.fillMaxWidth().padding(horizontal = 32.dp, vertical = 8.dp)) {
        // Only the first MAX_STATUS_COMMENTS are drawn: five comments draw three, and an empty
        // list draws just the padded column.
        for (comment in comments.take(MAX_STATUS_COMMENTS)) {
            Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.padding(top = 8.dp)) {
                AvatarPlaceholder(comment.authorDisplayName, 24)
                Spacer(Modifier.width(8.dp))
                AuthorName(comment, currentUserId, onAuthorClick, onUserClick, onProfileClick)
            }
            // The mention callback is wrapped so that it also receives the comment; each comment
            // is held to two lines.
            CommentText(comment, 2, { onMentionClick(comment, it) }, onClick)
        }
    }
}

/**
 * The author row of a status: avatar, name (and username), post date, a follow offer that
 * opens the author's section when [showFollow], and the "more" button.
 */
@Composable
fun StatusAuthorHeader(
    caption: Commentary?,
    currentUserId: String?,
    avatarUrl: String?,
    displayName: String,
    postDate: String,
    showFollow: Boolean,
    onSectionLinkClick: (ValidSectionLink) -> Unit,
    onAuthorClick: (Commentary) -> Unit,
    onUserClick: (Commentary) -> Unit,
    onProfileClick: (Commentary) -> Unit,
    onMoreClick: () -> Unit,
) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 32.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // The avatar initial comes from displayName, not from the caption's author name.
        AvatarPlaceholder(displayName, 40)
        // Weight 1 gives the name column the leftover width and pushes the follow offer and the
        // more button to the end.
        Column(modifier = Modifier.weight(1f)) {
            if (caption != null) {
                // The copy shows displayName as the name, while the callbacks receive the copy
                // with the caption's other fields kept.
                AuthorName(caption.copy(authorDisplayName = displayName), currentUserId, onAuthorClick, onUserClick, onProfileClick)
            } else {
                // Without a caption the name is plain text, with no username and no click.
                Text(text = displayName, color = colorResource(ColorRes.text_primary), fontWeight = FontWeight.Bold, fontSize = 15.sp)
            }
            Text(text = postDate, color = colorResource(ColorRes.text_secondary), fontSize = 13.sp)
        }
        // Null when there is no caption, no section links, or findAuthorLink returns none.
        val authorLink = caption?.sectionLinks?.let { findAuthorLink(it) }
        // Both conditions gate the offer: showFollow without an author link draws nothing.
        if (showFollow && authorLink != null) {
            Text(
                text = stringResource(StringRes.item_card_follow),
                color = colorResource(ColorRes.text_link),
                fontWeight = FontWeight.Bold,
                fontSize = 14.sp,
                modifier = Modifier.clickable { onSectionLinkClick(authorLink) }.padding(8.dp),
            )
        }
        // The more button is always drawn, whatever the caption or follow state.
        Text(
            text = "⋯",
            color = colorResource(ColorRes.text_secondary),
            fontSize = 20.sp,
            modifier = Modifier.clickable(onClick = onMoreClick).padding(8.dp),
        )
    }
}

/** The like, comment, flip and share buttons with their counts. */
@Composable
fun CoreActionsBar(states: CoreActionStates, onClick: (CoreActionType, Boolean) -> Unit) {
    // Passes the states and the click callback straight through; the meaning of the Boolean is set
    // by drawCoreActionsBar.
    drawCoreActionsBar(coreActionStates = states, onCoreActionClick = onClick)
}

/**
 * Cap on the comments that StatusComments draws.
 */
private const val MAX_STATUS_COMMENTS = 3

/**
 * Name row shared by the comments and the author header; where a tap goes depends on the reader's
 * id.
 */
@Composable
private fun AuthorName(
    commentary: Commentary,
    currentUserId: String?,
    onAuthorClick: (Commentary) -> Unit,
    onUserClick: (Commentary) -> Unit,
    onProfileClick: (Commentary) -> Unit,
) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(
            text = commentary.authorDisplayName ?: "",
            color = colorResource(ColorRes.text_primary),
            fontWeight = FontWeight.Bold,
            fontSize = 15.sp,
            modifier = Modifier.clickable {
                // The reader's own comments go to onUserClick; when currentUserId is null, every
                // tap goes to onAuthorClick.
                if (currentUserId != null && commentary.userId == currentUserId) onUserClick(commentary) else onAuthorClick(commentary)
            },
        )
        val username = commentary.authorUsername
        // The username shows with a leading " @" only when it is non-empty, and only the username
        // opens the profile.
        if (!username.isNullOrEmpty()) {
            Text(
                text = " @$username",
                color = colorResource(ColorRes.text_secondary),
                fontSize = 13.sp,
                modifier = Modifier.clickable { onProfileClick(commentary) },
            )
        }
    }
}

@Composable
private fun CommentText(commentary: Commentary, maxLines: Int, onMentionClick: (MentionActionParams) -> Unit, onClick: () -> Unit) {
    MentionTextView(
        text = MentionedText.from(commentary),
        modifier = Modifier.fillMaxWidth().padding(top = 4.dp),
        color = colorResource(ColorRes.text_primary),
        style = TextStyles.Status.body,
        lineHeight = TextStyles.Status.body.fontSize * 1.45f,
        mentionStyle = TextStyles.Status.mention,
        mentionAvatarSize = 20.dp,
        mentionColor = colorResource(ColorRes.text_link),
        maxHeight = null,
        maxLines = maxLines,
        onMentionClick = onMentionClick,
        clickable = true,
        onClick = onClick,
        onLongClick = onClick,
    )
}

@Composable
private fun AvatarPlaceholder(name: String?, sizeDp: Int) {
    // A grey circle with the name's first character in upper case; a null or empty name shows no
    // letter.
    Box(
        modifier = Modifier.size(sizeDp.dp).clip(CircleShape).background(colorResource(ColorRes.placeholder_grey)),
        contentAlignment = Alignment.Center,
    ) {
        // The text is half the circle, by integer division: 24 dp gives 12 sp and 40 dp gives 20
        // sp.
        Text(
            text = name?.firstOrNull()?.uppercase() ?: "",
            color = colorResource(ColorRes.text_on_dark),
            fontSize = (sizeDp / 2).sp,
        )
    }
}
