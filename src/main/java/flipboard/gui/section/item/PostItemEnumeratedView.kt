/*
 * The post's number in the section becomes the card's label through setNumber; otherwise the card
 * is the common item card.
 */
package flipboard.gui.section.item

import android.content.Context
import android.util.AttributeSet

/** A post in a numbered section: the card led by its number in the section. */
class PostItemEnumeratedView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : ItemCardView(context, attrs) {
    fun setNumber(number: Int) {
        setLabel(number.toString())
    }
}
