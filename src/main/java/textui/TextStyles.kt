/*
 * Compose text styles for status posts: a 52 sp bold caption, and 16 sp body text, with mentions
 * set apart from the body by bold weight alone.
 */
package textui

import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/** The text styles of the Compose item views. */
object TextStyles {
    /** Status posts: a large caption, body text and the mentions in it. */
    object Status {
        val large = TextStyle(fontSize = 52.sp, fontWeight = FontWeight.Bold)
        val body = TextStyle(fontSize = 16.sp)
        val mention = TextStyle(fontSize = 16.sp, fontWeight = FontWeight.Bold)
    }
}
