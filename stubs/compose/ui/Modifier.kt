package compose.ui

import android.view.Gravity

/*
 * Stand-in for Compose UI's Modifier and Alignment (androidx.compose.ui) that app/elvinex calls: a modifier
 * keeps the horizontal padding and the size (dp) that the views take.
 */
open class Modifier(val padding: Float = 0f, val size: Float = 0f) {
    companion object : Modifier()
}

interface Alignment {
    companion object {
        /**
         * Gravity ints here, not Compose Alignment objects.
         */
        val CenterVertically = Gravity.CENTER_VERTICAL
        val Start = Gravity.START
    }
}
