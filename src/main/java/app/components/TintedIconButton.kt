/*
 * Renders an icon button as a centred TextView whose text is the icon's string form, coloured by
 * tint and sized from the modifier's dp size. The view is added to the composer's parent with
 * wrap-content layout params, and a click calls onClick.
 */
package app.components

import android.view.Gravity
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import compose.runtime.Composer
import compose.ui.Modifier

/**
 * An icon button tinted [tint], emitted through the stand-in Composer (stubs/compose), where an icon is its word.
 * Bits 3-5 of [default] give [contentDescription], [enabled] and [p5] their defaults.
 */
fun TintedIconButton(icon: Any, onClick: () -> Unit, modifier: Modifier, contentDescription: String?, enabled: Boolean, p5: Any?,
                     tint: Long, composer: Composer, changed: Int, default: Int) {
    // modifier.size is in dp and the product is in pixels; for example, 24 at density 2.0 gives a
    // 48 px minimum width and height.
    val size = (modifier.size * composer.context.resources.displayMetrics.density).toInt()
    composer.emit(TextView(composer.context).apply {
        text = icon.toString()
        // When bit value 8 is set in default, the icon's own text serves as the description.
        this.contentDescription = if (default and 8 != 0) text else contentDescription
        // Bit value 16 in default forces the button enabled, whatever enabled says.
        isEnabled = default and 16 != 0 || enabled
        // toInt keeps the low 32 bits of tint, which setTextColor reads as a colour.
        setTextColor(tint.toInt())
        gravity = Gravity.CENTER
        minWidth = size
        minHeight = size
        setOnClickListener { onClick() }
    }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT))
}
