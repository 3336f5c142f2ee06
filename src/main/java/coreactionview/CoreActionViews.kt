/*
 * Two Compose pieces for comments. One lays the text out in a flow row as plain and mention
 * pieces, each mention its own tappable Text. The other hosts an Android edit text whose edits go
 * out through callbacks, while each recomposition pushes the text from getMentionsString back in.
 */
package coreactionview

import androidx.appcompat.widget.AppCompatEditText
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.widget.doAfterTextChanged
import coreaction.CoreActionType
import coreaction.Mention
import flipboard.util.ImageLoader

/** A comment's text; each mention shows in [linkColor] and taps through [onClickAction]. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun CoreActionsText(coreActionTokens: CoreActionType, modifier: Modifier, style: TextStyle, color: Color, onClickAction: (Mention) -> Unit, linkColor: Color) {
    val text = coreActionTokens.text
    FlowRow(modifier) {
        // Index just past the last piece shown. Mentions are taken in list order, and each start
        // and end must lie within the text. For "hi @ann ok" with one mention 3..7, the pieces are
        // "hi ", "@ann" and " ok". With no mentions, the whole text becomes the single trailing
        // piece.
        var at = 0
        for (mention in coreActionTokens.mentions) {
            if (mention.start > at) Text(text.substring(at, mention.start), style = style, color = color)
            Text(text.substring(mention.start, mention.end), Modifier.clickable { onClickAction(mention) }, style = style, color = linkColor)
            at = mention.end
        }
        if (at < text.length) Text(text.substring(at), style = style, color = color)
    }
}

/**
 * The comment's text field: shows what [getMentionsString] holds (a picked mention changes it), reports
 * each edit, and through [onMentionUpdated] whether an "@word" is being typed at its end.
 */
@Composable
fun CoreActionsEditText(
    modifier: Modifier, imageLoader: ImageLoader, isReplying: Boolean, hint: String, maxLines: Int, currentMentions: List<Mention>,
    getMentionsString: () -> CoreActionType, onTextChanged: (String) -> Unit, onMentionUpdated: (Boolean) -> Unit,
    onEditTextCreated: (AppCompatEditText) -> Unit,
) {
    AndroidView({ context ->
        AppCompatEditText(context).apply {
            background = null
            doAfterTextChanged {
                onTextChanged(it.toString())
                // True when the text ends in "@" and word characters, at the start or after
                // whitespace: "hi @an" matches, while "a@an" and "hi @an " do not.
                onMentionUpdated(Regex("(^|\\s)@\\w+$").containsMatchIn(it.toString()))
            }
            onEditTextCreated(this)
        }
    }, modifier) { field ->
        field.hint = hint
        field.maxLines = maxLines
        val text = getMentionsString().text
        // The text is replaced only when it differs, because setText fires doAfterTextChanged
        // again. Without this check, every recomposition caused by an edit would reset the text
        // and the cursor. After a replace, the cursor moves to the end.
        if (field.text.toString() != text) field.setText(text).also { field.setSelection(text.length) }
        if (isReplying) field.requestFocus()
    }
}
