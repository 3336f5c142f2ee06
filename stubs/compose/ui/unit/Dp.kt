package compose.ui.unit

/* Stand-in for Compose UI's Dp (androidx.compose.ui.unit) that app/elvinex calls: a plain Float. */
fun Dp(value: Float) = value
