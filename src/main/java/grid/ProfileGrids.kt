/*
 * Shows profile lists as two-column grids of plain text tiles. Each grid maps its data to title
 * and action pairs and hands them to one shared adapter, which binds the title and runs the action
 * on tap. MagazineGrid keeps its item list so a later filter call can find a magazine's position.
 * It routes taps through a listener that may be set after the tiles are built. StoryboardGrid
 * fetches its sections from the server and redraws when they arrive.
 */
package grid

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import flipboard.model.TocSection
import flipboard.service.FlipboardManager
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.schedulers.Schedulers

/** What a tile of the profile's magazine grid stands for. */
sealed class MagazineGridItem {
    object Create : MagazineGridItem()

    class Magazine(val magazineId: String, val title: String?) : MagazineGridItem()

    /** A smart magazine (a board). */
    class Tile(val tocSection: TocSection) : MagazineGridItem()
}

/** Two columns of titled tiles; a tap runs the tile's action. */
private class TileAdapter(private val tiles: List<Pair<String, () -> Unit>>) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * Each tile is a bare TextView with 16dp of padding on every side, converted with the screen
     * density; at density 2.0 that is 32 px.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = object : RecyclerView.ViewHolder(TextView(parent.context).apply {
        val padding = (resources.displayMetrics.density * 16).toInt()
        setPadding(padding, padding, padding, padding)
    }) {}

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        (holder.itemView as TextView).text = tiles[position].first
        // The listener captures the position at bind time; rebinding the holder replaces it.
        holder.itemView.setOnClickListener { tiles[position].second() }
    }

    override fun getItemCount() = tiles.size
}

private fun RecyclerView.showTiles(tiles: List<Pair<String, () -> Unit>>) {
    // An existing layout manager is kept, so repeated calls only swap the adapter.
    if (layoutManager == null) layoutManager = GridLayoutManager(context, 2)
    // A new adapter on every call redraws all tiles.
    adapter = TileAdapter(tiles)
}

/**
 * The profile's magazines: the user's own, those they contribute to, then their smart magazines.
 * Creating a magazine is the profile's button, so [showFollowCreateButton] adds no tile here.
 */
class MagazineGrid(
    private val recyclerView: RecyclerView,
    showFollowCreateButton: Boolean,
    includeTopDivider: Boolean,
    private val magazineCountChangedCallback: (Int) -> Unit,
) {
    fun interface ItemClickListener {
        fun onItemClick(magazineGridItem: MagazineGridItem)
    }

    private var listener: ItemClickListener? = null
    /**
     * The items last shown, kept so setFilter can map a magazine id to its adapter position.
     */
    private var items = emptyList<MagazineGridItem>()

    fun setOnItemClickListener(listener: ItemClickListener) {
        this.listener = listener
    }

    fun setMagazines(magazines: List<TocSection>, contributorMagazines: List<TocSection>, smartMagazines: List<TocSection>) {
        // Order is own magazines, then contributor magazines, then smart magazines; two own, one
        // contributor and one smart give positions 0 to 3, with the Tile at 3.
        items = (magazines + contributorMagazines).map { MagazineGridItem.Magazine(it.remoteid, it.title) } + smartMagazines.map { MagazineGridItem.Tile(it) }
        // Each action reads listener only when tapped, so a listener set after setMagazines still
        // gets clicks; a null title shows as empty text.
        recyclerView.showTiles(items.map { item ->
            val title = (item as? MagazineGridItem.Magazine)?.title ?: (item as MagazineGridItem.Tile).tocSection.title
            (title ?: "") to { listener?.onItemClick(item) }
        })
    }

    /** Scrolls to the magazine [magazineId] (one just joined). */
    fun setFilter(magazineId: String) {
        val position = items.indexOfFirst { it is MagazineGridItem.Magazine && it.magazineId == magazineId }
        // An id that is not in the list leaves the scroll position unchanged.
        if (position >= 0) recyclerView.scrollToPosition(position)
    }

    /** Shows the contributor count at once, then reloads the user's magazines from the server. */
    fun reload() {
        val user = FlipboardManager.instance.user
        // The callback gets the contributor count held now, before the sync has a chance to change
        // it.
        magazineCountChangedCallback(user.contributorMagazines.size)
        user.syncMagazines()
    }
}

/** The user's storyboards, as tiles; [onTileClick] opens one. */
class StoryboardGrid(context: Context, private val onTileClick: (TocSection) -> Unit) {
    private val recyclerView = RecyclerView(context)
    val view: View
        get() = recyclerView

    /**
     * Null titles show as empty text.
     */
    fun setSections(sections: List<TocSection>) = recyclerView.showTiles(sections.map { (it.title ?: "") to { onTileClick(it) } })

    /** Reloads the storyboards from the server. */
    fun refresh() {
        // Packages that do not convert to a TOC section are dropped; errors are ignored, and the
        // tiles already shown stay.
        FlipboardManager.instance.apiClient.client.storyboardsList
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ response -> setSections(response.packages.orEmpty().mapNotNull { it.toTocSection() }) }, {})
    }
}
