package theme

import androidx.compose.runtime.Composable

/** The app's Compose theme; see [themeui.AppTheme], where it is defined. */
@Composable
fun AppTheme(content: @Composable () -> Unit) = themeui.AppTheme(content)
