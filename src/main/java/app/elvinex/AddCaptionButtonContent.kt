/*
 * Draws a 36 dp edit icon button, centred vertically in the surrounding row, as content that
 * receives an AnimatedVisibilityScope. AddCaptionButtonContent builds the button on each call. It
 * hands the button an AddCaptionClick wrapper kept in the composition's remembered slot, so the
 * same wrapper instance survives recompositions until a different callback arrives. A click calls
 * the wrapper, which in turn calls the stored callback.
 */
package app.elvinex

import app.components.TintedIconButton
import app.theme.ColorIds
import compose.animation.AnimatedVisibilityScope
import compose.foundation.layout.RowScope
import compose.foundation.layout.size
import compose.material.icons.Icons
import compose.material.icons.filled.Edit
import compose.runtime.Composer
import compose.runtime.isTraceInProgress
import compose.runtime.traceEventEnd
import compose.runtime.traceEventStart
import compose.ui.Alignment
import compose.ui.Modifier
import compose.ui.res.colorResource
import compose.ui.unit.Dp
import kotlin.jvm.internal.Lambda

internal class AddCaptionButtonContent(
    private val scope: RowScope,
    private val onClick: () -> Unit,
    private val extra: Int
) : Lambda<Unit>(3), Function3<AnimatedVisibilityScope, Composer, Int, Unit> {

    override fun invoke(content: AnimatedVisibilityScope, composer: Composer, changed: Int) {
        if (isTraceInProgress()) {
            traceEventStart(
                1244183667, changed, -1,
                "com.example.compose.ui.AddCaptionButton.<anonymous>.<anonymous>.<anonymous> (SelectMagazinesScreen.kt:339)"
            )
        }
        // Alignment is applied before the size, so the 36 dp box is centred vertically within the
        // row's height.
        val modifier = size(scope.align(Modifier, Alignment.CenterVertically), Dp(36f))
        val icon = Icons.Filled.Edit
        val tint = colorResource(ColorIds.ICON_TINT, composer, 0)
        val callback = onClick
        // Remembered click wrapper, recreated only when the callback changes
        composer.startReplaceableGroup(1157296644)
        // True on the first composition, or when this callback differs from the one recorded on
        // the previous pass.
        val callbackChanged = composer.changed(callback)
        var wrapper = composer.rememberedValue()
        // The slot is also replaced while it still equals Composer.Empty, so the cast below never
        // receives that value.
        if (callbackChanged || wrapper == Composer.Empty) {
            wrapper = AddCaptionClick(callback)
            composer.updateRememberedValue(wrapper)
        }
        composer.endReplaceableGroup()
        // The cast holds because this slot only ever receives an AddCaptionClick stored just
        // above.
        TintedIconButton(icon, wrapper as () -> Unit, modifier, null, false, null, tint, composer, 0, 56)
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}

/**
 * Forwards every call to onClick and always returns Unit.
 */
internal class AddCaptionClick(
    private val onClick: () -> Unit
) : Lambda<Unit>(0), () -> Unit {

    override fun invoke() {
        onClick.invoke()
    }
}
