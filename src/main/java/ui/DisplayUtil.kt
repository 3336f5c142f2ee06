/*
 * Read from the system-wide display metrics on each call, not from any activity's resources, and
 * returned as floats.
 */
package ui

import android.content.res.Resources

/** The screen's size in pixels, in its current orientation. */
object DisplayUtil {
    fun screenWidth(): Float = Resources.getSystem().displayMetrics.widthPixels.toFloat()

    fun screenHeight(): Float = Resources.getSystem().displayMetrics.heightPixels.toFloat()
}
