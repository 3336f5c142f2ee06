/*
 * Shows a header row followed by one row per feed item, each row giving the item's title and an
 * author name. Tapping a row opens a validated copy of the item within the section and records the
 * click. The header takes position 0, so item i sits at adapter position i + 1, and every index
 * conversion below depends on that offset.
 */
package flipboard.gui.section

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import flipboard.gui.bindView
import flipboard.model.FeedItem
import flipboard.model.toValidItem
import flipboard.service.Section
import res.IdRes
import res.LayoutRes
import tracking.SectionTracker
import util.findActivity

class StoryRoundupAdapter(
    private val context: Context,
    private val section: Section,
    private val items: List<FeedItem>
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * The extra slot is the header, so an empty list still shows the header alone.
     */
    override fun getItemCount(): Int {
        return items.size + 1
    }

    override fun getItemViewType(position: Int): Int {
        // Type 0 is the header and 1 is any story row; onCreateViewHolder chooses its holder from
        // these same two values.
        return if (position == 0) 0 else 1
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return if (viewType == 0) HeaderViewHolder(parent) else StoryViewHolder(parent)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // Header holders have no data, so only story rows are bound.
        if (holder is StoryViewHolder) {
            // Removes the header offset: adapter position 3 reads items[2].
            val itemIndex = position - 1
            val item = items[itemIndex]
            holder.storyTitle.text = item.strippedTitle
            // Author titles that point at the CDN are not shown; fall back to the item's author name
            val authorName = item.authorSectionLink?.title?.let { authorName ->
                if (!authorName.contains("cdn.host.example")) {
                    authorName
                } else {
                    null
                }
            } ?: SectionAvatars.getAuthorName(item)
            holder.storyPublisher.text = authorName
            holder.similarStoryView.setOnClickListener {
                val clonedItem = item.toValidItem()
                // When toValidItem gives null nothing opens, but the click is still tracked below.
                if (clonedItem != null) {
                    val activity = holder.similarStoryView.findActivity()
                    openItem(
                        clonedItem,
                        itemList = section,
                        position = itemIndex + 1,
                        activity = activity,
                        isFromSearch = false,
                        anchorView = holder.similarStoryView,
                        navFrom = "story_roundup"
                    )
                }
                SectionTracker.trackItemClick(section, item, position)
            }
        }
    }

    class StoryViewHolder(parent: ViewGroup) : RecyclerView.ViewHolder(
        LayoutInflater.from(parent.context)
            .inflate(LayoutRes.storyRoundupItem, parent, false)
    ) {
        val storyTitle: TextView by bindView(IdRes.storyTitle)
        val storyPublisher: TextView by bindView(IdRes.storyPublisher)
        val similarStoryView: View by bindView(IdRes.similarStoryView)
    }

    class HeaderViewHolder(parent: ViewGroup) : RecyclerView.ViewHolder(
        LayoutInflater.from(parent.context)
            .inflate(LayoutRes.storyRoundupHeader, parent, false)
    )
}
