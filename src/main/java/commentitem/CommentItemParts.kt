/*
 * Small Compose pieces of a comment row. The overflow button lists the Action titles in a platform
 * dialog and runs the picked one's onClick. The reply toggle calls its select or unselect
 * callback, and the section heading uses a tertiary colour.
 */
package commentitem

import androidx.appcompat.app.AlertDialog
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.flipboard.data.models.Commentary
import resources.R
import typography.TextStyles

/** One entry of a comment's overflow menu. */
class Action(val title: String, val onClick: () -> Unit)

/** The comment's overflow button: a menu of [overflowOptions]. */
@Composable
fun CommentDots(modifier: Modifier, tint: Color, commentary: Commentary, overflowOptions: List<Action>) {
    val context = LocalContext.current
    /**
     * Screen readers hear the author's name in the label; an author with no name gives an empty
     * name.
     */
    val label = stringResource(R.string.comment_options, commentary.authorDisplayName ?: "")
    Box(modifier.semantics { contentDescription = label }.clickable {
        // The dialog's which is a position in overflowOptions, so titles and actions stay paired
        // by their order.
        AlertDialog.Builder(context).setItems(overflowOptions.map { it.title }.toTypedArray()) { _, which -> overflowOptions[which].onClick() }.show()
    }) { Text("⋮", Modifier.padding(8.dp), color = tint) }
}

/** The reply toggle of a comment: selected while the reply goes to it. */
@Composable
fun CommentItemVerticalDivider(modifier: Modifier, isSelected: Boolean, color: Color, onSelect: () -> Unit, onUnselect: () -> Unit) {
    // The same click selects or unselects depending on isSelected, and the accent colour marks the
    // selected state.
    Text(stringResource(R.string.reply), modifier.clickable { if (isSelected) onUnselect() else onSelect() },
        color = if (isSelected) colorResource(R.color.accent) else color, style = TextStyles.Regular.small)
}

@Composable
fun SectionHeader(text: String) = Text(text, Modifier.padding(16.dp, 12.dp), color = colorResource(R.color.text_tertiary), style = TextStyles.Bold.title)
