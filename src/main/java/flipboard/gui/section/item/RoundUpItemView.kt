package flipboard.gui.section.item

import android.content.Context
import android.view.View
import android.widget.LinearLayout
import flipboard.gui.section.SectionViewUsageTracker
import flipboard.model.FeedItem
import flipboard.service.Section

/**
 * A round-up: the round-up's own card (the child view) over the list of its stories. Each story
 * row opens its story through the page's click listener; the stories listed are logged with the
 * usage tracker.
 */
class RoundUpItemView(context: Context) : LinearLayout(context), FeedItemView2 {
    private var childView: FeedItemView2? = null
    private val stories = LinearLayout(context).apply { orientation = VERTICAL }
    private var sectionViewUsageTracker: SectionViewUsageTracker? = null
    private var pageClickListener: OnClickListener? = null
    private var feedItem: FeedItem? = null

    init {
        orientation = VERTICAL
        addView(stories, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
    }

    fun setSectionViewUsageTracker(tracker: SectionViewUsageTracker?) {
        sectionViewUsageTracker = tracker
    }

    fun setChildView(child: FeedItemView2) {
        childView?.let { removeView(it.view) }
        childView = child
        addView(child.view, 0, LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f))
    }

    override fun setOnClickListener(l: OnClickListener?) {
        super.setOnClickListener(l)
        pageClickListener = l
        for (i in 0 until stories.childCount) {
            stories.getChildAt(i).setOnClickListener(l)
        }
    }

    override fun getView(): View = this

    override fun getItem(): FeedItem? = feedItem

    override fun bind(parentSection: Section?, section: Section?, item: FeedItem?) {
        if (item == null) {
            return
        }
        feedItem = item
        childView?.bind(parentSection, section, item)
        stories.removeAllViews()
        val storyItems = item.items.orEmpty()
        for (story in storyItems) {
            stories.addView(StoryRoundupItemView(context).apply {
                bind(parentSection, section, story)
                setOnClickListener(pageClickListener)
            })
        }
        sectionViewUsageTracker?.logVisibleItems(storyItems, item)
    }
}
