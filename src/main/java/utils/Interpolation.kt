package utils

import android.widget.TextView

/** The value [fraction] of the way from [start] to [end]. */
fun interpolate(fraction: Float, start: Float, end: Float): Float = start + (end - start) * fraction

/** Shows the text, or hides the view when there is none. */
fun TextView.setTextOrGone(text: CharSequence?) = ViewUtils.setTextOrGone(this, text)
