package app.elvinex

import app.components.TintedIconButton
import app.theme.ColorIds
import f2.h_2
import kotlin.jvm.internal.Lambda
import h0.j_2
import h0.l_2
import s0.g_2
import u.n0_2
import u.p0_2

internal class AddCaptionButtonContent(
    private val scope: n0_2,
    private val onClick: () -> Unit,
    private val extra: Int
) : Lambda<Unit>(3), Function3<p.d_2, j_2, Int, Unit> {

    override fun invoke(content: p.d_2, composer: j_2, changed: Int) {
        if (l_2.O()) {
            l_2.Z(
                1244183667, changed, -1,
                "com.example.compose.ui.AddCaptionButton.<anonymous>.<anonymous>.<anonymous> (SelectMagazinesScreen.kt:339)"
            )
        }
        val modifier = p0_2.r(scope.b(g_2.l0, s0.a_2.a.i()), h_2.m(36f))
        val icon = f0.b_2.a(d0.a_2.b_2.a)
        val tint = q1.c_2.a(ColorIds.ICON_TINT, composer, 0)
        val callback = onClick
        // Remembered click wrapper, recreated only when the callback changes
        composer.x(1157296644)
        val callbackChanged = composer.P(callback)
        var wrapper = composer.y()
        // The slot is also replaced while it still equals j_2.a.a(), so the cast below never
        // receives that value.
        if (callbackChanged || wrapper == j_2.a.a()) {
            wrapper = AddCaptionClick(callback)
            composer.r(wrapper)
        }
        composer.O()
        // The cast holds because this slot is only ever written with AddCaptionClick instances.
        TintedIconButton(icon, wrapper as () -> Unit, modifier, null, false, null, tint, composer, 0, 56)
        if (l_2.O()) {
            l_2.Y()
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
