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
        listOf(dropdownItemLambda1, dropdownItemLambda2, dropdownItemLambda3, dropdownItemLambda4, dropdownItemLambda5)
    }
    var choice by remember { mutableStateOf(-1) }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = StatusItemComposables.itemLambda6,
        text = {
            Column {
                StatusItemComposables.itemLambda7()
                entries.forEachIndexed { index, entry ->
                    DropdownMenuItem(onClick = { choice = index }, modifier = Modifier.background(if (index == choice) Color.LightGray else Color.Transparent), content = entry)
                }
            }
        },
        confirmButton = {
            TextButton(onClick = { onDismiss(); onAction(choice) }, enabled = choice >= 0) { StatusItemComposables.itemLambda8() }
        },
        dismissButton = { TextButton(onClick = onDismiss) { StatusItemComposables.itemLambda9() } },
    )
}
