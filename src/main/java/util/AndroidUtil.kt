/*
 * Pixel maths against the whole screen. Sizes and density come from the system-wide display
 * metrics, read afresh on each call; only dpToPxForActivity uses an activity's own resources. The
 * scaled variants return the same values as the plain ones.
 */
package util

import android.app.Activity
import android.content.res.Resources
import android.graphics.Color
import kotlin.math.roundToInt

/** Screen sizes and dp conversions for views laid out against the whole screen. */
object AndroidUtil {
    private val metrics get() = Resources.getSystem().displayMetrics

    fun getScreenWidth(): Int = metrics.widthPixels

    fun getScreenHeight(): Int = metrics.heightPixels

    /**
     * Rounded to the nearest pixel, e.g. 1.5 dp at density 3 is 4.5 px, which becomes 5.
     */
    fun dpToPx(dp: Float): Int = (dp * metrics.density).roundToInt()

    fun dpToPxForActivity(dp: Float, activity: Activity): Int = (dp * activity.resources.displayMetrics.density).roundToInt()

    /** [dp] in pixels, at most [height] pixels: a length inside an area of that height. */
    fun dpToPxInHeight(dp: Float, height: Int): Int = dpToPx(dp).coerceAtMost(height)

    fun scaledDpToPx(dp: Float): Int = dpToPx(dp)

    fun scaledDpToPxInHeight(dp: Float, height: Int): Int = dpToPxInHeight(dp, height)

    /** The factor (at most 1) that makes a [width] x [height] dp image fit on the screen. */
    fun imageScale(width: Int, height: Int): Float {
        // Non-positive sizes return 1 rather than dividing by zero.
        if (width <= 0 || height <= 0) return 1f
        val density = metrics.density
        // E.g. a 1080x1920 px screen at density 3 is 360x640 dp, so a 720x320 dp image gives
        // min(1, 0.5, 2) = 0.5.
        return minOf(1f, metrics.widthPixels / density / width, metrics.heightPixels / density / height)
    }

    /** The two colours mixed half and half. */
    fun blendColors(first: Int, second: Int): Int = Color.argb(
        (Color.alpha(first) + Color.alpha(second)) / 2,
        (Color.red(first) + Color.red(second)) / 2,
        (Color.green(first) + Color.green(second)) / 2,
        (Color.blue(first) + Color.blue(second)) / 2,
    )
}
