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

internal class MagazineListHeaderItem(
    private val showAddCaption: Boolean,
    private val onAddCaption: () -> Unit,
    private val extra: Int,
    private val magazines: List<Magazine>,
    private val selectedIds: List<String>,
    private val onClick: (Magazine) -> Unit
) : Lambda<Unit>(3), Function3<g_2, j_2, Int, Unit> {

    override fun invoke(content: g_2, composer: j_2, changed: Int) {
        // Skip when nothing relevant changed since the last composition
        if ((changed and 0x51) == 16 && composer.k()) {
            // Reached only when bit 4 of changed is set and bits 0 and 6 are clear: 0x10 and 0x51
            // gives 16, while 0x11 gives 17 and recomposes.
            composer.H()
        } else {
            if (h0.l_2.O()) {
                h0.l_2.Z(
                    -311117618, changed, -1,
                    "com.example.compose.ui.MagazineList.<anonymous>.<anonymous> (SelectMagazinesScreen.kt:421)"
                )
            }
            val fillWidth = p0_2.z(p0_2.l(s0.g_2.l0, 0.0f, 1, null), null, false, 3, null)
            // The same 12 feeds the horizontal inset and the corner size, so the two stay equal.
            val padding = 12f
            val modifier = e0_2.j(fillWidth, h_2.m(padding), 0.0f, 2, null)
            val elevation = h_2.m(0f)
            c0.h_2.a(
                modifier, z.g_2.c(h_2.m(padding)), q1.c_2.a(ColorIds.CARD_BACKGROUND, composer, 0), 0L, null, elevation,
                o0.c_2.b(
                    composer, 1344923659, true,
                    MagazineListHeaderColumn(showAddCaption, onAddCaption, extra, magazines, selectedIds, onClick)
                ),
                composer, 1769478, 24
            )
            if (h0.l_2.O()) {
                h0.l_2.Y()
            }
        }
    }
}

internal class MagazineListHeaderColumn(
    private val showAddCaption: Boolean,
    private val onAddCaption: () -> Unit,
    private val extra: Int,
    private val magazines: List<Magazine>,
    private val selectedIds: List<String>,
    private val onClick: (Magazine) -> Unit
) : Lambda<Unit>(2), Function2<j_2, Int, Unit> {

    override fun invoke(composer: j_2, changed: Int) {
        // Skips only for bit 1 set with bits 0 and 3 clear: 2 skips, while 3 or 10 recompose.
        if ((changed and 0xb) == 2 && composer.k()) {
            composer.H()
        } else {
            if (h0.l_2.O()) {
                h0.l_2.Z(
                    1344923659, changed, -1,
                    "com.example.compose.ui.MagazineList.<anonymous>.<anonymous>.<anonymous> (SelectMagazinesScreen.kt:430)"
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
            // x(-136871972) and the O() after the branch run whether or not showAddCaption is set;
            // only the AddCaptionItem call is conditional.
            composer.x(-136871972)
            if (showAddCaption) {
                // (extra shr 18 and 0x70) moves bits 22–24 of extra to bits 4–6: extra = 0x400000
                // gives 0x10, then or 6 gives 0x16.
                AddCaptionItem(false, onAddCaption, composer, (extra shr 18 and 0x70) or 6)
            }
            composer.O()
            composer.x(547474157)
            // With showAddCaption false and no magazines, the card is drawn empty. A repeated
            // magazine is drawn twice. Selection is a linear List.contains scan per row, and bits
            // 19–21 of extra land in bits 10–12 of the flags.
            if (magazines.isNotEmpty()) {
                magazines.forEach { magazine ->
                    MagazineRow(
                        selectedIds.contains(magazine.id), magazine, false, onClick,
                        composer, (extra shr 9 and 0x1c00) or 0x40, 4
                    )
                }
            }
            composer.O()
            // The O() calls here and the one after the branch balance the six x() calls opened
            // above, so keep the counts equal.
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
