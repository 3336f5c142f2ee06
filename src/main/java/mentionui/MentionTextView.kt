/*
 * Draws a MentionedText as Compose text with its mention ranges styled, and sends each tap either
 * to a mention or to the whole text. The annotated string is rebuilt when the text changes. The
 * latest layout reported by onTextLayout is kept in state, so the tap handler can turn a touch
 * position into a character offset and find the mention that covers it.
 */
package mentionui

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import flipboard.gui.section.MentionActionParams
import mentions.Mention
import mentions.MentionedText

/**
 * A text whose mentions are drawn in [mentionStyle] and [mentionColor]; tapping a mention calls
 * [onMentionClick], tapping elsewhere [onClick] when [clickable].
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun MentionTextView(
    text: MentionedText,
    modifier: Modifier = Modifier,
    color: Color,
    style: TextStyle,
    lineHeight: TextUnit,
    mentionStyle: TextStyle,
    mentionAvatarSize: Dp,
    mentionColor: Color,
    maxHeight: Dp?,
    maxLines: Int,
    onMentionClick: (MentionActionParams) -> Unit,
    clickable: Boolean,
    onClick: () -> Unit,
    onLongClick: () -> Unit,
) {
    val annotated: AnnotatedString = remember(text) {
        buildAnnotatedString {
            append(text.text)
            for (mention in text.mentions) {
                // SpanStyle.merge lets the given values override, so mentionColor replaces any
                // colour set in mentionStyle.
                addStyle(mentionStyle.toSpanStyle().merge(SpanStyle(color = mentionColor)), mention.start, mention.end)
            }
        }
    }
    // This stays null until the first layout, so a tap before then finds no offset and counts as a
    // tap outside any mention.
    var layout by remember { mutableStateOf<TextLayoutResult?>(null) }
    // maxHeight only caps the height, and null leaves the modifier as given.
    val sized = if (maxHeight != null) modifier.heightIn(max = maxHeight) else modifier
    Text(
        annotated,
        sized.pointerInput(text, clickable) {
            detectTapGestures(
                onLongPress = { onLongClick() },
                onTap = { position ->
                    val offset = layout?.getOffsetForPosition(position)
                    val mention = offset?.let { o -> text.mentions.firstOrNull { o >= it.start && o < it.end } }
                    if (mention != null) onMentionClick(mentionParams(mention)) else if (clickable) onClick()
                },
            )
        },
        color = color,
        style = style,
        lineHeight = lineHeight,
        maxLines = maxLines,
        overflow = TextOverflow.Ellipsis,
        onTextLayout = { layout = it },
    )
}

/** The action payload of a tapped mention: the section it names. */
private fun mentionParams(mention: Mention): MentionActionParams = MentionActionParams.Mention(mention.sectionId)
