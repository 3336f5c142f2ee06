/*
 * Supplies the publisher attribution icon on demand, as a function that loads the drawable from
 * the publisher's context on each call.
 */
package flipboard.gui.section

import android.graphics.drawable.Drawable
import androidx.core.content.ContextCompat
import resources.R

internal class AttributionIconProvider(private val publisher: AttributionPublisher) : () -> Drawable? {
    override fun invoke(): Drawable? = ContextCompat.getDrawable(
        publisher.getContext(),
        R.drawable.publisher_attribution_icon
    )
}
