/*
 * Gives each tile of a horizontal RecyclerView half the spacing on its inner sides, so two
 * neighbours together make one gap, and the full edge offset on the outer side of the first and
 * last tile.
 */
package flipboard.gui

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView

/** Spaces a sideways row of tiles: [spacing] between tiles and [edgeOffset] before the first and after the last. */
class TileSpacingDecoration(private val spacing: Int, private val edgeOffset: Int) : RecyclerView.ItemDecoration() {
    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        val position = parent.getChildAdapterPosition(view)
        val last = (parent.adapter?.itemCount ?: 0) - 1
        // With spacing 10, edge 16 and three items the sides are 16|5, 5|5, 5|16; a single item is
        // both first and last, so it gets 16 on both sides.
        outRect.left = if (position == 0) edgeOffset else spacing / 2
        outRect.right = if (position == last) edgeOffset else spacing / 2
    }
}
