/*
 * Supplies ready-made composable lambdas that show localized text for a status dialog (title,
 * message, confirm and dismiss labels) and for five status menu entries. The dialog lambdas are
 * plain composables. The menu lambdas are RowScope extensions, so they fit row-based content
 * slots, and they all share the TextStyles.Menu.item style.
 */
package flipboard.gui.section.item

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import strings.StringRes
import theme.TextStyles

object StatusItemComposables {

    /**
     * Each is a val, so every caller reuses one lambda instance rather than allocating a new one.
     */
    internal val dialogTitle: @Composable () -> Unit
        = { Text(stringResource(StringRes.status_dialog_title)) }

    internal val dialogMessage: @Composable () -> Unit
        = { Text(stringResource(StringRes.status_dialog_message)) }

    internal val confirmText: @Composable () -> Unit
        = { Text(stringResource(StringRes.status_dialog_confirm)) }

    internal val dismissText: @Composable () -> Unit
        = { Text(stringResource(StringRes.status_dialog_dismiss)) }

    /**
     * The five menu labels differ only in their string resource, so changing the menu style means
     * editing each one.
     */
    internal val likeMenuItem: @Composable RowScope.() -> Unit
        = { Text(stringResource(StringRes.status_menu_first), style = TextStyles.Menu.item) }

    internal val commentMenuItem: @Composable RowScope.() -> Unit
        = { Text(stringResource(StringRes.status_menu_second), style = TextStyles.Menu.item) }

    internal val flipMenuItem: @Composable RowScope.() -> Unit
        = { Text(stringResource(StringRes.status_menu_third), style = TextStyles.Menu.item) }

    internal val shareMenuItem: @Composable RowScope.() -> Unit
        = { Text(stringResource(StringRes.status_menu_fourth), style = TextStyles.Menu.item) }

    internal val moreMenuItem: @Composable RowScope.() -> Unit
        = { Text(stringResource(StringRes.status_menu_fifth), style = TextStyles.Menu.item) }
}
