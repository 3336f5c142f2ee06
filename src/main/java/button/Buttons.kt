/*
 * Two small Compose button wrappers in the app's colours. ActionButton's label is in the accent
 * colour only when both isActive and enabled are true, and in the tertiary text colour otherwise.
 * ActionIconButton sets its touch size and its icon size separately.
 */
package button

import androidx.compose.foundation.layout.size
import androidx.compose.material.Icon
import androidx.compose.material.IconButton
import androidx.compose.material.Text
import androidx.compose.material.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.Dp
import resources.R

/** A text button, in the accent colour while [isActive]. */
@Composable
fun ActionButton(text: String, onClick: () -> Unit, modifier: Modifier = Modifier, enabled: Boolean = true, isActive: Boolean = true) =
    TextButton(onClick, modifier, enabled) { Text(text, color = colorResource(if (isActive && enabled) R.color.accent else R.color.text_tertiary)) }

/**
 * size sets the touch target and iconSize the drawn icon; the reply banner, for example, uses
 * 36.dp and 20.dp. The icon has no content description.
 */
@Composable
fun ActionIconButton(painter: Painter, onClick: () -> Unit, size: Dp, iconSize: Dp, tint: Color) =
    IconButton(onClick, Modifier.size(size)) { Icon(painter, null, Modifier.size(iconSize), tint) }
