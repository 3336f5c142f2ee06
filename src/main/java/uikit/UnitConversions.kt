package uikit

import androidx.compose.runtime.Composable
import androidx.compose.runtime.ReadOnlyComposable
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp

/** Unit conversions for Compose layouts. */
object UnitConversions {
    /** A text size of [dp] density-independent pixels, so it ignores the user's font scale. */
    @Composable
    @ReadOnlyComposable
    fun dpToSp(dp: Int): TextUnit = with(LocalDensity.current) { dp.dp.toSp() }
}
