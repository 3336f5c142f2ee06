package androidx.compose.ui.platform

/* Stand-in for Compose UI's CompositionLocals (LocalDensity, LocalLayoutDirection, LocalViewConfiguration) under
 * the name app/elvinex calls: the stand-in composer (h0.j_2) needs none of them. */
object z0_2 {
    fun d(): Any? = null
    fun i(): Any? = null
    fun m(): Any? = null
}
