/*
 * A text view that shows an item's publisher with the attribution icon drawn at its start.
 */
package flipboard.gui.section

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView

/** An item's publisher name, with the publisher attribution icon before it. */
class AttributionPublisher(context: Context, attrs: AttributeSet? = null) : AppCompatTextView(context, attrs) {
    init {
        setCompoundDrawablesRelativeWithIntrinsicBounds(AttributionIconProvider(this)(), null, null, null)
        // Density is truncated first, so at 2.625 the gap is 2 * 4 = 8 px.
        compoundDrawablePadding = resources.displayMetrics.density.toInt() * 4
    }
}
