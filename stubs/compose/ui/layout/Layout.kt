package l1

/* Stand-in for Compose UI's materializerOf (androidx.compose.ui.layout) under the name app/elvinex calls: does nothing. */
object x_2 {
    fun a(modifier: s0.g_2): Function3<h0.j_2, h0.j_2, Int, Unit> = { _, _, _ -> }
}
