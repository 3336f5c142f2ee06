/*
 * Picks a font size by measuring the text at each candidate size, then draws it once at the chosen
 * size. Sizes step down by 2 from maxFontSize while they stay above minFontSize. The first size
 * that overflows neither the width nor maxLines, and stays within the height limit, wins. The line
 * height scales with the size by lineSpacingMultiplier.
 */
package textui

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.sp

/**
 * Text drawn at the largest size from [maxFontSize] down to [minFontSize] (in 2sp steps) at which
 * it fits the width, [maxLines] and [maxHeight]; at the minimum it is cut with an ellipsis.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun AutoSizeText(
    text: String,
    color: Color,
    style: TextStyle,
    modifier: Modifier = Modifier,
    minFontSize: TextUnit,
    maxHeight: Dp?,
    maxFontSize: TextUnit,
    maxLines: Int,
    lineSpacingMultiplier: Float,
    onClick: () -> Unit,
    onLongClick: () -> Unit,
) {
    val measurer = rememberTextMeasurer()
    val density = LocalDensity.current
    BoxWithConstraints(modifier.combinedClickable(onClick = onClick, onLongClick = onLongClick)) {
        // Without maxHeight, the box's own maximum height is the limit, and it is infinite when
        // the box is unbounded.
        val heightLimit = with(density) { (maxHeight ?: this@BoxWithConstraints.maxHeight).toPx() }
        fun styleAt(size: Float) = style.copy(fontSize = size.sp, lineHeight = (size * lineSpacingMultiplier).sp, color = color)
        var size = maxFontSize.value
        // For example, with a maximum of 20 and a minimum of 13, sizes 20, 18, 16 and 14 are
        // measured. If none fits, size drops to 12, which ends the loop, and the next step raises
        // it to 13. The minimum itself is never measured.
        while (size > minFontSize.value) {
            val result = measurer.measure(text, styleAt(size), maxLines = maxLines, constraints = Constraints(maxWidth = constraints.maxWidth))
            if (!result.hasVisualOverflow && result.size.height <= heightLimit) break
            size -= 2f
        }
        size = maxOf(size, minFontSize.value)
        Text(text, style = styleAt(size), maxLines = maxLines, overflow = TextOverflow.Ellipsis)
    }
}
