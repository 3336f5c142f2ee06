/*
 * Vertical column that is its own item view: the lead card, an optional child view in slot 1, then
 * the story list. The tracker and the child view are set from outside before bind. Bind forwards
 * the item to the lead and the child, rebuilds the stories' adapter and logs the stories.
 */
package flipboard.gui.section.item

import android.content.Context
import android.view.View
import android.widget.LinearLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import flipboard.gui.section.SectionViewUsageTracker
import flipboard.gui.section.StoryRoundupAdapter
import flipboard.model.FeedItem
import flipboard.service.Section

/**
 * A round-up: its own card (the round-up's title, opened through the page's click listener), the
 * child view the adapter made for it, then the list of its stories (StoryRoundupAdapter), each
 * opening its story. The stories listed are logged with the usage tracker.
 */
class RoundUpItemView(context: Context) : LinearLayout(context), FeedItemView2 {
    private var childView: FeedItemView2? = null
    private val lead = StoryRoundupItemView(context)
    private val stories = RecyclerView(context).apply { layoutManager = LinearLayoutManager(context) }
    private var sectionViewUsageTracker: SectionViewUsageTracker? = null
    private var feedItem: FeedItem? = null

    init {
        orientation = VERTICAL
        addView(lead, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        // A height of 0 with weight 1 gives the story list whatever space the lead and child
        // leave.
        addView(stories, LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f))
    }

    fun setSectionViewUsageTracker(tracker: SectionViewUsageTracker?) {
        sectionViewUsageTracker = tracker
    }

    fun setChildView(child: FeedItemView2) {
        childView?.let { removeView(it.view) }
        childView = child
        // Index 1 puts the child between the lead and the stories; the old child is removed first,
        // so only one ever shows.
        addView(child.view, 1, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
    }

    override fun setOnClickListener(l: OnClickListener?) {
        super.setOnClickListener(l)
        // The lead card gets the same listener, so a tap on it reaches the page's handler with the
        // lead as the view.
        lead.setOnClickListener(l)
    }

    override fun getView(): View = this

    override fun getItem(): FeedItem? = feedItem

    override fun bind(parentSection: Section?, section: Section?, item: FeedItem?) {
        // Without an item or a section nothing changes, and the previous round-up stays shown.
        if (item == null || section == null) {
            return
        }
        feedItem = item
        lead.bind(parentSection, section, item)
        childView?.bind(parentSection, section, item)
        val storyItems = item.items.orEmpty()
        stories.adapter = StoryRoundupAdapter(context, section, storyItems)
        sectionViewUsageTracker?.logVisibleItems(storyItems, item)
    }
}
