package dialogs

import androidx.compose.runtime.Composable

/** The yes/no dialog of the comment sheet: the app's confirmation dialog under the names the sheet uses. */
@Composable
fun ConfirmationDialog(
    onConfirmClick: () -> Unit,
    confirmText: String,
    onDismissRequest: () -> Unit = {},
    dismissText: String,
    onDismissClick: () -> Unit = {},
    title: @Composable () -> Unit,
    text: @Composable () -> Unit,
) = flipboard.core.ui.ConfirmationDialog(onDismissRequest, confirmText, onConfirmClick, dismissText, onDismissClick, title, text)
