package f2

/* Stand-in for Compose UI's Dp (androidx.compose.ui.unit) under the name app/elvinex calls: a plain Float. */
object h_2 {
    fun m(value: Float) = value
}
