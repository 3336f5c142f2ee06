/*
 * Builds the app's Material theme from one colour, used as both primary and secondary in the light
 * and dark palettes. The palette is chosen by the system's dark mode setting.
 */
package themeui

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material.MaterialTheme
import androidx.compose.material.darkColors
import androidx.compose.material.lightColors
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

private val FlipboardRed = Color(0xFFF52828)

/** The app's Compose theme: Flipboard red as the primary colour, dark when the system is dark. */
@Composable
fun AppTheme(content: @Composable () -> Unit) {
    // Checked on every composition of AppTheme, so the palette follows the system setting as it is
    // at that moment.
    val colors = if (isSystemInDarkTheme()) {
        darkColors(primary = FlipboardRed, secondary = FlipboardRed)
    } else {
        lightColors(primary = FlipboardRed, secondary = FlipboardRed)
    }
    MaterialTheme(colors = colors, content = content)
}
