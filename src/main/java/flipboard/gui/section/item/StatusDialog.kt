/*
 * Keeps the picked index as remembered Compose state, redraws the menu with the picked entry
 * highlighted, and reports the index on confirm.
 */
package flipboard.gui.section.item

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.material.AlertDialog
import androidx.compose.material.DropdownMenuItem
import androidx.compose.material.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color

/**
 * The status dialog: its title, message, confirm and dismiss texts and a five-entry menu come from
 * StatusItemComposables; the menu's entries are listed in the dialog, the picked one marked.
 * Confirm hands the picked entry's index to [onAction].
 */
@Composable
internal fun StatusDialog(onAction: (Int) -> Unit, onDismiss: () -> Unit) {
    val entries = with(StatusItemComposables) {
        listOf(likeMenuItem, commentMenuItem, flipMenuItem, shareMenuItem, moreMenuItem)
    }
    // -1 means nothing is picked and keeps confirm disabled; remember holds the choice across
    // recompositions while the dialog stays shown.
    var choice by remember { mutableStateOf(-1) }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = StatusItemComposables.dialogTitle,
        text = {
            Column {
                StatusItemComposables.dialogMessage()
                // Tapping an entry only records it; nothing acts before confirm.
                entries.forEachIndexed { index, entry ->
                    DropdownMenuItem(onClick = { choice = index }, modifier = Modifier.background(if (index == choice) Color.LightGray else Color.Transparent), content = entry)
                }
            }
        },
        confirmButton = {
            TextButton(onClick = { onDismiss(); onAction(choice) }, enabled = choice >= 0) { StatusItemComposables.confirmText() }
        },
        dismissButton = { TextButton(onClick = onDismiss) { StatusItemComposables.dismissText() } },
    )
}
