/*
 * Compose text style for menu rows: plain 16 sp text.
 */
package theme

import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.sp

/** Text styles of the app's menus. */
object TextStyles {
    object Menu {
        val item = TextStyle(fontSize = 16.sp)
    }
}
