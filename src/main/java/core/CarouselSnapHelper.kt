/*
 * Snaps a horizontal list to the item nearest its centre; attach wires the helper to a
 * RecyclerView.
 */
package core

import androidx.recyclerview.widget.LinearSnapHelper
import androidx.recyclerview.widget.RecyclerView

/** Makes a sideways carousel settle with a tile at its centre after a fling. */
class CarouselSnapHelper : LinearSnapHelper() {
    fun attach(recyclerView: RecyclerView) = attachToRecyclerView(recyclerView)
}
