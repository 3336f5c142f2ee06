/*
 * Shows recommended magazines as a horizontal, page-snapping list under a fixed header and
 * subheader, and reports usage to an optional tracker. bind stores the item and section, caches
 * the child items by social id, and installs the adapter. A scroll listener then logs the visible
 * children whenever scrolling settles. onVisibilityChanged logs the card as shown and tells the
 * host activity that a nested carousel appeared or disappeared. The listener and
 * onVisibilityChanged both read the lateinit fields set in bind, so bind must run before either is
 * triggered.
 */
package flipboard.gui.section.item

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.PagerSnapHelper
import extensions.getHostActivity
import flipboard.gui.FLTextView
import flipboard.gui.SpacingItemDecoration
import flipboard.gui.section.SectionViewUsageTracker
import flipboard.model.FeedItem
import flipboard.service.AppManager
import flipboard.service.Section
import resources.R
import visibility.GroupVisibilityAwareInterface

/** Shows a horizontal carousel of recommended magazines inside a feed. */
class MagazineCarouselView constructor(context: Context) : ConstraintLayout(context), FeedItemView2, GroupVisibilityAwareInterface {
    private lateinit var feedItem: FeedItem
    private lateinit var section: Section

    private val rootView: View = LayoutInflater.from(context).inflate(R.layout.magazine_recommendation_card_carousel_view, this)
    private val headerView: FLTextView
    private val subheaderView: FLTextView
    private val carouselView: RecyclerView
    /**
     * Kept as a field so the scroll listener can ask the same manager for its first and last
     * visible positions.
     */
    private val layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)

    /**
     * Optional, and when null no visibility or pagebox events are logged.
     */
    var sectionViewUsageTracker: SectionViewUsageTracker? = null

    init {
        headerView = rootView.findViewById(R.id.magazine_rec_framing_header)
        subheaderView = rootView.findViewById(R.id.magazine_rec_framing_subheader)
        carouselView = rootView.findViewById(R.id.magazine_carousel_list)
        carouselView.layoutManager = layoutManager
        carouselView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                // Logs only once scrolling settles, not on every drag or fling frame.
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    val allItems = feedItem.items ?: return
                    val maxIndex = allItems.size - 1
                    // Clamping keeps both ends inside the list, and NO_POSITION (-1) becomes 0.
                    // With 5 items and positions 3 to 4 visible, subList(3, 5) yields items 3 and
                    // 4, because subList's end is exclusive, hence end + 1.
                    val start = layoutManager.findFirstVisibleItemPosition().coerceIn(0, maxIndex)
                    val end = layoutManager.findLastVisibleItemPosition().coerceIn(0, maxIndex)
                    val newList = allItems.subList(start, end + 1)
                    sectionViewUsageTracker?.logVisibleItems(newList, feedItem)
                }
            }
        })
    }

    override fun isFullWidth(position: Int): Boolean = false

    override fun isSwipeable(): Boolean = false

    override fun getItem(): FeedItem = feedItem

    override fun getView(): View = this

    /**
     * Maps each child whose section has a social id to that child and stores the map in the
     * app-wide social item cache. Children without an id are skipped, and for duplicate ids
     * associate keeps the last item.
     */
    private fun indexBySocialId(items: List<FeedItem>) {
        val repository = AppManager.instance.getSocialItemCache()
        items
            .filter { it.section?.socialId != null }
            .associate { it.section!!.socialId!! to it }
            .also {
                repository.putItems(it)
            }
    }

    override fun bind(oldSection: Section?, section: Section, item: FeedItem) {
        feedItem = item
        this.section = section

        headerView.text = context.getString(R.string.similar_magazines)
        subheaderView.text = context.getString(R.string.get_more_relevant_content_and_curators_by_following_some_of_these_magazines)

        val pagerSnapHelper = PagerSnapHelper()
        // The children are cached before the adapter is built, so lookups by social id can succeed
        // once the cards appear.
        feedItem.items?.let { indexBySocialId(it) }
        carouselView.adapter = MagazineCarouselAdapter(section, feedItem.items ?: listOf())
                .also {
                    pagerSnapHelper.attachToRecyclerView(carouselView)
                }
        val endPadding = resources.getDimensionPixelSize(R.dimen.tiny_gap)
        carouselView.addItemDecoration(SpacingItemDecoration(endPadding))
    }

    /**
     * When visible, logs the pagebox with the item's insert index and notifies the host activity.
     * When hidden, only the host is notified. The flag is returned unchanged.
     */
    override fun onVisibilityChanged(visible: Boolean): Boolean {
        if (visible) {
            val parentContext = getHostActivity(this)
            sectionViewUsageTracker?.logPageboxShown(section, feedItem, "pageboxCarousel", "recommended_topic_magazines", feedItem.itemInsertIndex)
            parentContext.onNestedCarouselVisible(false, false)
        } else {
            val parentContext = getHostActivity(this)
            parentContext.onNestedCarouselHidden()
        }
        return visible
    }
}
