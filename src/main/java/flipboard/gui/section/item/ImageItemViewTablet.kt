package flipboard.gui.section.item

import android.content.Context
import android.util.AttributeSet

/**
 * An image item on a tablet. Its layout's itemContainer is the image area; the caption sits
 * under it.
 */
class ImageItemViewTablet @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : ItemCardView(context, attrs)
