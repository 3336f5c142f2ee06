package s0

import android.view.Gravity

/*
 * Stand-in for Compose UI's Modifier and Alignment (androidx.compose.ui) under the obfuscated names that
 * app/elvinex calls: a modifier keeps the horizontal padding and the size (dp) that the views take.
 */
open class g_2(val padding: Float = 0f, val size: Float = 0f) {
    companion object l0 : g_2()
}

class a_2 {
    companion object a {
        fun i() = Gravity.CENTER_VERTICAL
        fun k() = Gravity.START
    }
}
