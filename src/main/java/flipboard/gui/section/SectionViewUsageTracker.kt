/*
 * Keeps per-visit counters and a foreground clock between onSectionEnter and onSectionExit, and
 * turns them into usage events. onPause and onResume stop and restart the clock in between. Items
 * seen on screen are counted by id and published on one stream shared by every tracker in the
 * process.
 */
package flipboard.gui.section

import android.os.SystemClock
import flipboard.model.Ad
import flipboard.model.FeedItem
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.subjects.PublishSubject
import usage.UsageHelper

/**
 * Counts what happens while a section is on screen (flips, item clicks, items viewed, time in
 * the foreground) and reports it as a section enter event and a section exit event.
 */
class SectionViewUsageTracker(
    private val fromBoard: Boolean,
    private val navSection: Section?,
    private val originSection: Section?,
    private val item: FeedItem?,
    private val filter: UsageEvent.Filter?,
) {
    /** Items newly seen in a section. */
    class ItemsViewed(val sectionId: String, val count: Int)

    /**
     * Public counters that onSectionEnter resets and onSectionExit reads into the exit event;
     * nothing in this class raises them.
     */
    var flipCount = 0
    var clickCount = 0
    var viewedItemCount = 0

    /**
     * Non-null only between enter and exit; onResume starts the clock only while it is set.
     */
    private var currentSection: Section? = null
    /**
     * Start of the running interval in elapsed-realtime milliseconds, or 0 while the clock is
     * stopped.
     */
    private var resumedAt = 0L
    /** Foreground time of the current visit, in milliseconds. */
    var timeSpentMs = 0L
        private set
    private val viewedIds = mutableSetOf<String>()

    fun onSectionEnter(section: Section, navFrom: String) {
        currentSection = section
        flipCount = 0
        clickCount = 0
        viewedItemCount = 0
        timeSpentMs = 0
        // The clock starts at enter, so the visit counts as foreground time without an onResume
        // call.
        resumedAt = SystemClock.elapsedRealtime()
        val event = UsageHelper.createEvent(UsageEvent.EventCategory.section, UsageEvent.EventAction.enter, section)
        event.set(UsageEvent.CommonEventData.nav_from, navFrom)
        (originSection ?: navSection)?.let { event.set(UsageEvent.CommonEventData.section_id, it.sectionId) }
        item?.let { event.set(UsageEvent.CommonEventData.target_id, it.id) }
        // A tracker opened from a board reports the type board instead of the section's feed type.
        event.set(UsageEvent.CommonEventData.type, if (fromBoard) "board" else section.feedType)
        filter?.let { event.set(UsageEvent.CommonEventData.filter, it) }
        event.submit()
    }

    fun onSectionExit(section: Section, navFrom: String) {
        // Closes the running interval first so it is included; resumed at 10,000 ms and exited at
        // 13,500 ms adds 3,500 ms.
        onPause()
        val event = UsageHelper.createEvent(UsageEvent.EventCategory.section, UsageEvent.EventAction.exit, section)
        event.set(UsageEvent.CommonEventData.nav_from, navFrom)
        event.set(UsageEvent.CommonEventData.page_num, flipCount)
        event.set(UsageEvent.CommonEventData.tap_count, clickCount)
        event.set(UsageEvent.CommonEventData.number_items, viewedItemCount)
        event.set("time_spent", timeSpentMs)
        filter?.let { event.set(UsageEvent.CommonEventData.filter, it) }
        event.submit()
        // Cleared last, so a later onResume cannot restart the clock for a visit already reported.
        currentSection = null
    }

    /** Stops the foreground clock. */
    fun onPause() {
        // A second pause adds nothing, since the first one set resumedAt to 0.
        if (resumedAt > 0) {
            timeSpentMs += SystemClock.elapsedRealtime() - resumedAt
            resumedAt = 0
        }
    }

    fun onResume() {
        // Ignored outside a visit or while the clock runs, so a repeated resume keeps the earlier
        // start time.
        if (currentSection != null && resumedAt == 0L) {
            resumedAt = SystemClock.elapsedRealtime()
        }
    }

    fun onAdSeen(ad: Ad) {
    }

    /**
     * Counts the items of a carousel or page that became visible; each item counts once per
     * section visit. The count goes out through [itemsViewedEvents].
     */
    fun logVisibleItems(items: List<FeedItem>, parent: FeedItem?) {
        // The id comes from the current section, else the nav section; with neither, nothing is
        // counted or remembered.
        val sectionId = currentSection?.sectionId ?: navSection?.sectionId ?: return
        // Items without an id are dropped, and the set's add is true only for a new id; ids a, b,
        // a with a already seen give 1.
        val newlySeen = items.mapNotNull { it.id }.count { viewedIds.add(it) }
        if (newlySeen > 0) {
            // Goes to the companion's shared subject; viewedItemCount is not changed here.
            itemsViewed.onNext(ItemsViewed(sectionId, newlySeen))
        }
    }

    /** Counts the tiles of a module ([parent]) seen in [section], from the module kind [from]. */
    fun trackImpressions(items: List<FeedItem>, parent: FeedItem?, section: Section, from: String) = logVisibleItems(items, parent)

    /**
     * Logs that a pagebox (a module of recommendations on a feed page, e.g. a carousel) was shown:
     * its [type] and [subtype], the item that holds it and where in the feed it was inserted.
     */
    fun logPageboxShown(section: Section, item: FeedItem, type: String, subtype: String, insertIndex: Int) {
        val event = UsageHelper.createEvent(UsageEvent.EventCategory.section, UsageEvent.EventAction.pagebox_shown, section)
        event.set(UsageEvent.CommonEventData.type, type)
        event.set(UsageEvent.CommonEventData.subtype, subtype)
        event.set(UsageEvent.CommonEventData.position, insertIndex)
        item.id?.let { event.set(UsageEvent.CommonEventData.item_id, it) }
        filter?.let { event.set(UsageEvent.CommonEventData.filter, it) }
        event.submit()
    }

    companion object {
        /**
         * One subject for all trackers; a PublishSubject replays nothing, so subscribers get only
         * counts emitted after they subscribe.
         */
        private val itemsViewed = PublishSubject.create<ItemsViewed>()

        /** Items viewed in any section, as they are counted. */
        fun itemsViewedEvents(): Observable<ItemsViewed> = itemsViewed.hide()

        internal fun postItemsViewed(sectionId: String, count: Int) {
            // Counts of zero or less are dropped, as in logVisibleItems.
            if (count > 0) itemsViewed.onNext(ItemsViewed(sectionId, count))
        }
    }
}
