/*
 * A feed card that lists the topics inside a FeedItem, each as a title row with a follow button.
 * bind removes and rebuilds every child view. For each topic it looks up or creates a Section
 * through the user, so the follow button acts on that section. When a tracker is set, bind then
 * reports the shown topics to it. getItem works only after a bind with a non-null item, because
 * the field is lateinit.
 */
package recommendations

import android.content.Context
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import flipboard.app.R
import flipboard.gui.FollowButton
import flipboard.gui.section.SectionViewUsageTracker
import flipboard.gui.section.item.FeedItemView2
import flipboard.model.FeedItem
import flipboard.service.FlipboardManager
import flipboard.service.Section

/** A card of topics recommended to the user, each with its follow button. */
class RecommendedTopicsView(context: Context, parent: ViewGroup?) : LinearLayout(context), FeedItemView2 {
    private lateinit var item: FeedItem
    private var usageTracker: SectionViewUsageTracker? = null
    /**
     * 16dp in pixels, computed once from the display density. Rows use half of it at top and
     * bottom.
     */
    private val padding = (resources.displayMetrics.density * 16).toInt()

    init {
        orientation = VERTICAL
        setPadding(padding, padding, padding, padding)
    }

    fun setSectionViewUsageTracker(tracker: SectionViewUsageTracker?) {
        usageTracker = tracker
    }

    override fun getView(): View = this

    override fun getItem(): FeedItem = item

    override fun bind(parentSection: Section?, section: Section?, item: FeedItem?) {
        // A null item leaves the card as it was, with its children and held item unchanged.
        if (item == null) return
        this.item = item
        removeAllViews()
        addView(TextView(context).apply {
            text = item.title ?: context.getString(R.string.recommended_topics_title)
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 20f)
        })
        // Topics without a section are dropped before the rows are built, so the list logged at
        // the end matches the rows shown.
        val topics = item.items.orEmpty().filter { it.section != null }
        for (topic in topics) {
            val feedSection = topic.section ?: continue
            val topicSection = FlipboardManager.instance.user.findOrCreateSection(
                feedSection.remoteid, feedSection.feedType, feedSection.title, topic.service, null, false
            )
            val row = LinearLayout(context)
            row.setPadding(0, padding / 2, 0, padding / 2)
            row.addView(TextView(context).apply {
                text = feedSection.title
                setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
            }, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
            row.addView(FollowButton(context).apply {
                setSection(topicSection)
                setFrom("recommended_topics")
            })
            addView(row)
        }
        usageTracker?.logVisibleItems(topics, item)
    }
}
