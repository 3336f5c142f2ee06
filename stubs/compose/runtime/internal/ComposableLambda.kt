package o0

/* Stand-in for Compose's composableLambda (androidx.compose.runtime.internal) under the name app/elvinex calls: the block itself. */
object c_2 {
    fun b(composer: h0.j_2, key: Int, tracked: Boolean, block: Function2<h0.j_2, Int, Unit>) = block
}
