package app.elvinex

import androidx.compose.ui.platform.z0_2
import app.theme.ColorIds
import com.flipboard.data.models.Magazine
import f2.h_2
import kotlin.jvm.internal.Lambda
import h0.i_2
import h0.j2_2
import h0.j_2
import h0.o1_2
import l1.x_2
import u.e0_2
import u.k_2
import u.n_2
import u.p0_2
import v.g_2

internal class MagazineListTrailingItem(
    private val magazines: List<Magazine>,
    private val selectedIds: List<String>,
    private val onClick: (Magazine) -> Unit,
    private val extra: Int
) : Lambda<Unit>(3), Function3<g_2, j_2, Int, Unit> {

    override fun invoke(content: g_2, composer: j_2, changed: Int) {
        // Skip when nothing relevant changed since the last composition
        if ((changed and 0x51) == 16 && composer.k()) {
            // Reached only when bit 4 of changed is set and bits 0 and 6 are clear: 0x10 skips,
            // while 0x11 gives 17 and recomposes.
            composer.H()
        } else {
            if (h0.l_2.O()) {
                h0.l_2.Z(
                    1459389475, changed, -1,
                    "com.example.compose.ui.MagazineList.<anonymous>.<anonymous> (SelectMagazinesScreen.kt:455)"
                )
            }
            val fillWidth = p0_2.z(p0_2.l(s0.g_2.l0, 0.0f, 1, null), null, false, 3, null)
            // One value sets both the horizontal inset and the corner size passed to z.g_2.c, so
            // changing it changes both.
            val padding = 12f
            val modifier = e0_2.j(fillWidth, h_2.m(padding), 0.0f, 2, null)
            val elevation = h_2.m(0f)
            c0.h_2.a(
                modifier, z.g_2.c(h_2.m(padding)), q1.c_2.a(ColorIds.CARD_BACKGROUND, composer, 0), 0L, null, elevation,
                o0.c_2.b(composer, 180077728, true, MagazineListTrailingColumn(magazines, selectedIds, onClick, extra)),
                composer, 1769478, 24
            )
            if (h0.l_2.O()) {
                h0.l_2.Y()
            }
        }
    }
}

internal class MagazineListTrailingColumn(
    private val magazines: List<Magazine>,
    private val selectedIds: List<String>,
    private val onClick: (Magazine) -> Unit,
    private val extra: Int
) : Lambda<Unit>(2), Function2<j_2, Int, Unit> {

    override fun invoke(composer: j_2, changed: Int) {
        // Skips only for bit 1 set with bits 0 and 3 clear: changed = 2 skips, while 3 or 10
        // recompose.
        if ((changed and 0xb) == 2 && composer.k()) {
            composer.H()
        } else {
            if (h0.l_2.O()) {
                h0.l_2.Z(
                    180077728, changed, -1,
                    "com.example.compose.ui.MagazineList.<anonymous>.<anonymous>.<anonymous> (SelectMagazinesScreen.kt:464)"
                )
            }
            val modifier = p0_2.z(p0_2.l(s0.g_2.l0, 0.0f, 1, null), null, false, 3, null)
            // Column layout: measure policy, composition locals and layout node
            composer.x(-483455358)
            val measurePolicy = k_2.a(u.a_2.a.g(), s0.a_2.a.k(), composer, 0)
            composer.x(-1323940314)
            val density = composer.a(z0_2.d())
            val layoutDirection = composer.a(z0_2.i())
            val viewConfiguration = composer.a(z0_2.m())
            val node = n1.a_2.j0
            val factory = node.a()
            val skippable = x_2.a(modifier)
            if (composer.m() !is h0.f_2) {
                i_2.c()
            }
            composer.D()
            if (composer.h()) {
                composer.g(factory)
            } else {
                composer.q()
            }
            composer.E()
            val updater = j2_2.a(composer)
            j2_2.b(updater, measurePolicy, node.d())
            j2_2.b(updater, density, node.b())
            j2_2.b(updater, layoutDirection, node.c())
            j2_2.b(updater, viewConfiguration, node.f())
            composer.d()
            skippable.invoke(o1_2.a(o1_2.b(composer)), composer, 0)
            composer.x(2058660585)
            composer.x(-1163856341)
            val columnScope = n_2.a
            composer.x(547475538)
            // Rows follow list order. An empty list leaves an empty card, and a repeated magazine
            // is drawn twice. Selection is a linear List.contains scan. (extra shr 9 and 0x1c00)
            // turns extra = 0x200000 into 0x1000, then or 0x40 gives 0x1040.
            magazines.forEach { magazine ->
                MagazineRow(
                    selectedIds.contains(magazine.id), magazine, false, onClick,
                    composer, (extra shr 9 and 0x1c00) or 0x40, 4
                )
            }
            // These five O() calls balance the five x() calls above, so any change on either side
            // must keep the counts equal.
            composer.O()
            composer.O()
            composer.O()
            composer.s()
            composer.O()
            composer.O()
            if (h0.l_2.O()) {
                h0.l_2.Y()
            }
        }
    }
}
