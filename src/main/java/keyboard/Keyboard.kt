/*
 * Reports the keyboard as opened whenever the IME inset's bottom is above zero pixels.
 */
package keyboard

import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.ime
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.platform.LocalDensity

enum class Keyboard { Opened, Closed }

/** Whether the on-screen keyboard is open, from its window insets. */
@Composable
fun keyboardAsState() = rememberUpdatedState(if (WindowInsets.ime.getBottom(LocalDensity.current) > 0) Keyboard.Opened else Keyboard.Closed)
