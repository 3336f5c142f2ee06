/*
 * Object-scoped form of the setInvertedTint extension, forwarding its arguments unchanged.
 */
package extensions

import android.widget.ImageView

object ViewExtensions {
    fun setInvertedTint(view: ImageView, inverted: Boolean, selected: Boolean) = view.setInvertedTint(inverted, selected)
}
