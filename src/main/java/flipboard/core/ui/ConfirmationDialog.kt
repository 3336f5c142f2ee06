/*
 * Wraps a Compose Material AlertDialog so that each button runs its own action and then
 * onDismissRequest. The caller therefore closes the dialog in one place. onDismiss defaults to
 * doing nothing, and title and text are optional slots.
 */
package flipboard.core.ui

import androidx.compose.material.AlertDialog
import androidx.compose.material.Text
import androidx.compose.material.TextButton
import androidx.compose.runtime.Composable

/**
 * A yes/no dialog. Confirming runs [onConfirm], the dismiss button runs [onDismiss]; both, like
 * tapping outside, then ask to close it through [onDismissRequest].
 */
@Composable
fun ConfirmationDialog(
    onDismissRequest: () -> Unit,
    confirmText: String,
    onConfirm: () -> Unit,
    dismissText: String,
    onDismiss: () -> Unit = {},
    title: @Composable (() -> Unit)? = null,
    text: @Composable (() -> Unit)? = null,
) {
    // In both buttons the action runs before the close request.
    AlertDialog(
        onDismissRequest = onDismissRequest,
        confirmButton = {
            TextButton(onClick = {
                onConfirm()
                onDismissRequest()
            }) { Text(confirmText) }
        },
        dismissButton = {
            TextButton(onClick = {
                onDismiss()
                onDismissRequest()
            }) { Text(dismissText) }
        },
        title = title,
        text = text,
    )
}
