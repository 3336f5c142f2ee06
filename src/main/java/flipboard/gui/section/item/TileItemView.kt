/*
 * Builds a tile by inflating its layout into itself and assigning the image, title and two
 * subtitle view fields inherited from BaseTileView.
 */
package flipboard.gui.section.item

import android.content.Context
import android.util.AttributeSet
import resources.R

/** Tile showing a feed item with its image, title and two subtitles. */
class TileItemView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : BaseTileView(context, attrs, defStyleAttr) {
    /**
     * Inflation must come first so the findViewById lookups find the children.
     */
    init {
        inflate(context, R.layout.tile_item_view, this)

        imageView = findViewById(R.id.tile_image_view)
        titleView = findViewById(R.id.tile_title_view)
        primarySubTitleView = findViewById(R.id.tile_primary_subtitle_view)
        secondarySubTitleView = findViewById(R.id.tile_secondary_subtitle_view)
    }
}
