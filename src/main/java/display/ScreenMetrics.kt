/*
 * Read from the system resources on every access; nothing is held here.
 */
package display

import android.content.res.Resources
import android.util.DisplayMetrics

/** The screen's display metrics (size, density, dots per inch). */
object ScreenMetrics {
    val metrics: DisplayMetrics get() = Resources.getSystem().displayMetrics
}
