/*
 * Compose text styles for the comment sheet: a bold 15 sp title, and regular 15 sp body, 13 sp
 * caption and 12 sp small text.
 */
package typography

import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/** The text styles of the comment sheet. */
object TextStyles {
    object Bold {
        val title = TextStyle(fontSize = 15.sp, fontWeight = FontWeight.Bold)
    }

    object Regular {
        val small = TextStyle(fontSize = 12.sp)
        val body = TextStyle(fontSize = 15.sp)
        val caption = TextStyle(fontSize = 13.sp)
    }
}
