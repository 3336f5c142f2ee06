/*
 * Draws a small white label on a rounded, mostly opaque black background, with the style set in
 * code.
 */
package com.flipboard.ui.core.tag

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.util.AttributeSet
import android.util.TypedValue
import androidx.appcompat.widget.AppCompatTextView
import flipboard.app.R

/** The "Pinned" tag shown on an item pinned to the top of its section. */
class PinnedItemTag @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : AppCompatTextView(context, attrs) {
    init {
        setText(R.string.pinned_label)
        setTextColor(Color.WHITE)
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f)
        // Six dp in pixels, used for the side padding, half of it for top and bottom, and as the
        // corner radius; at density 2 that is 12 px on the sides and 6 px at top and bottom.
        val padding = (resources.displayMetrics.density * 6).toInt()
        setPadding(padding, padding / 2, padding, padding / 2)
        background = GradientDrawable().apply { setColor(0xCC000000.toInt()); cornerRadius = padding.toFloat() }
    }
}
