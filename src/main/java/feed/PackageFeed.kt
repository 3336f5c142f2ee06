/*
 * A frame holding a RecyclerView of a section's status items and a ComposeView that draws the
 * long-press dialog. The list is filled from section.items when the view is built, and again on
 * each FetchFinished event from the section's event bus. A long press puts the item and its row
 * into dialogItem, which is Compose state and brings up the dialog. The menu index the dialog
 * reports becomes a call on the activity's FeedActionsViewModel.
 */
package feed

import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.activity.viewModels
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.ComposeView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import flipboard.activities.FlipboardActivity
import flipboard.gui.section.AuthorActionParams
import flipboard.gui.section.FeedActionContext
import flipboard.gui.section.FeedActionsViewModel
import flipboard.gui.section.FlipActionInfo
import flipboard.gui.section.MoreActionInfo
import flipboard.gui.section.ShareActionInfo
import flipboard.gui.section.TopicActionParams
import flipboard.gui.section.item.StatusDialog
import flipboard.gui.section.item.StatusItemViewHolder
import flipboard.model.FeedItem
import flipboard.service.Section
import flipboard.service.refreshSection
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers

/** One entry of a package (storyboard) feed. */
interface PackageItem

/** A package holding a single feed item, its entry's value. */
class SingleItemPackage(private val item: FeedItem) : PackageItem {
    /**
     * Builds a new Entry on each call; value() hands the FeedItem back as Any, so readers have to
     * cast it.
     */
    fun entry(): Entry = Entry(item)

    class Entry(private val value: Any) {
        fun value(): Any = value
    }
}

/** A row of a package feed, bound to its package. */
abstract class PackageItemViewHolder(view: View) : RecyclerView.ViewHolder(view) {
    abstract fun bind(packageItem: PackageItem, section: Section)
}

/**
 * A package (storyboard) section's feed: its status notes listed one under another, each shown by a
 * StatusItemViewHolder at the card's fixed height. A long press on a note opens the status dialog,
 * whose menu runs one of the note's actions.
 */
class PackageFeedView(private val activity: FlipboardActivity, private val section: Section) : FrameLayout(activity) {
    /**
     * Scoped to the activity, so every view of that activity shares one view model.
     */
    private val feedActionsViewModel: FeedActionsViewModel by activity.viewModels()
    private var packages: List<SingleItemPackage> = emptyList()
    /**
     * Compose state: setting it recomposes the ComposeView. A non-null value shows the dialog, and
     * null removes it.
     */
    private var dialogItem by mutableStateOf<Pair<FeedItem, View>?>(null)

    private val adapter = object : RecyclerView.Adapter<PackageItemViewHolder>() {
        override fun getItemCount() = packages.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PackageItemViewHolder = StatusItemViewHolder(parent.context).apply {
            // Full width, with the height taken from the row's content.
            itemView.layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        }

        override fun onBindViewHolder(holder: PackageItemViewHolder, position: Int) {
            val pkg = packages[position]
            holder.bind(pkg, section)
            // The cast holds because every entry wraps a FeedItem. Returning true consumes the
            // long press, so no click follows.
            holder.itemView.setOnLongClickListener { dialogItem = pkg.entry().value() as FeedItem to it; true }
        }
    }

    init {
        addView(RecyclerView(activity).also {
            it.layoutManager = LinearLayoutManager(activity)
            it.adapter = adapter
        })
        addView(ComposeView(activity).apply {
            setContent {
                // Dismissing clears dialogItem, which takes the dialog away on the next
                // composition.
                dialogItem?.let { (item, view) -> StatusDialog(onAction = { runAction(it, item, view) }, onDismiss = { dialogItem = null }) }
            }
        })
        // Delivered on the main thread because show() touches the adapter; only FetchFinished
        // triggers a reload.
        val events = section.eventBus.events().observeOn(AndroidSchedulers.mainThread()).subscribe {
            if (it is Section.Event.FetchFinished) show()
        }
        addOnAttachStateChangeListener(object : OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(v: View) = Unit
            // Disposes the subscription when the view leaves its window, so fetch events stop
            // reaching it.
            override fun onViewDetachedFromWindow(v: View) = events.dispose()
        })
        // Shows the items the section already has before the refresh is requested.
        show()
        refreshSection(section, false, false)
    }

    private fun show() {
        // Only status items are kept, so adapter positions index this filtered list, not
        // section.items.
        packages = section.items.filter { it.isStatus }.map { SingleItemPackage(it) }
        // No diffing is done, so every row rebinds.
        adapter.notifyDataSetChanged()
    }

    /** The menu's entries in order: like, comment, flip, share, more. */
    private fun runAction(index: Int, item: FeedItem, view: View) {
        val context = FeedActionContext(activity, section, "layout")
        // The index follows the menu order. For example, 2 flips the item under its topicName, and
        // any index other than 0 to 3 opens the more menu.
        when (index) {
            0 -> feedActionsViewModel.toggleLike(context, AuthorActionParams.Item(item, view))
            1 -> feedActionsViewModel.openComments(context, FlipActionInfo.Item(item, allowEarlyExit = true))
            2 -> feedActionsViewModel.handleFlip(context, TopicActionParams.Item(item, view, item.topicName))
            3 -> feedActionsViewModel.onShare(context, ShareActionInfo.Item(item))
            else -> feedActionsViewModel.showMoreMenu(context, MoreActionInfo.Item(item, view))
        }
    }
}
