package compose.foundation.layout

import compose.runtime.Composer
import compose.ui.Modifier

/*
 * Stand-in for compose-foundation-layout (androidx.compose.foundation.layout) that app/elvinex calls: the size and
 * padding modifiers, Arrangement, columnMeasurePolicy, ColumnScopeInstance and RowScope. A modifier keeps only the
 * horizontal padding and the size (see compose.ui.Modifier).
 */
fun fillMaxWidth(modifier: Modifier, fraction: Float, mask: Int, marker: Any?) = modifier
fun wrapContentHeight(modifier: Modifier, align: Any?, unbounded: Boolean, mask: Int, marker: Any?) = modifier
fun size(modifier: Modifier, size: Float) = Modifier(modifier.padding, size)

/**
 * Vertical padding is dropped and earlier padding replaced, while Compose applies both and chains
 * padding.
 */
fun padding(modifier: Modifier, horizontal: Float, vertical: Float, mask: Int, marker: Any?) = Modifier(horizontal, modifier.size)

object Arrangement {
    val Top: Any = "top"
}

fun columnMeasurePolicy(arrangement: Any, alignment: Int, composer: Composer, changed: Int): Any = arrangement

object ColumnScopeInstance

interface RowScope {
    fun align(modifier: Modifier, alignment: Int) = modifier
}
