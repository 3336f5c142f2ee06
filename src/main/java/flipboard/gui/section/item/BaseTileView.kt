/*
 * Declares the four views of a tile as lateinit fields, for code outside this class to assign, in
 * a vertical column.
 */
package flipboard.gui.section.item

import android.content.Context
import android.util.AttributeSet
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

/** A tile of a discovery module: an item's image, title and two subtitle lines, from its layout. */
abstract class BaseTileView(context: Context, attrs: AttributeSet?, defStyleAttr: Int) :
    LinearLayout(context, attrs, defStyleAttr) {
    /**
     * Reading any of these before it is assigned throws UninitializedPropertyAccessException.
     */
    lateinit var imageView: ImageView
    lateinit var titleView: TextView
    lateinit var primarySubTitleView: TextView
    lateinit var secondarySubTitleView: TextView

    init {
        orientation = VERTICAL
    }
}
