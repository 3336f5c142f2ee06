package u

import s0.g_2

/*
 * Stand-in for compose-foundation-layout (androidx.compose.foundation.layout) under the obfuscated names
 * that app/elvinex calls: p0_2 SizeKt, e0_2 PaddingKt, a_2 Arrangement, k_2 ColumnKt, n_2 ColumnScopeInstance,
 * n0_2 RowScope. A modifier keeps only the horizontal padding and the size (see s0.g_2).
 */
object p0_2 {
    fun l(modifier: g_2, fraction: Float, mask: Int, marker: Any?) = modifier
    fun z(modifier: g_2, align: Any?, unbounded: Boolean, mask: Int, marker: Any?) = modifier
    fun r(modifier: g_2, size: Float) = g_2(modifier.padding, size)
}

object e0_2 {
    fun j(modifier: g_2, horizontal: Float, vertical: Float, mask: Int, marker: Any?) = g_2(horizontal, modifier.size)
}

object a_2 {
    val a get() = this
    fun g(): Any = "top"
}

object k_2 {
    fun a(arrangement: Any, alignment: Int, composer: h0.j_2, changed: Int): Any = arrangement
}

object n_2 {
    val a get() = this
}

interface n0_2 {
    fun b(modifier: g_2, alignment: Int) = modifier
}
