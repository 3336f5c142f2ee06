package flipboard.service

import flipboard.gui.section.Group
import flipboard.model.FeedItem
import java.util.Collections

/** Keeps what the server said about each page fetched for a section, oldest first. */
object PageInfoTracker {
    /** One fetched page of a section: its remote id, local id, what the server said and whether it was shown grouped. */
    data class Entry(val remoteId: String?, val sectionId: String, val info: SectionPageInfo, val grouped: Boolean)

    @JvmField
    val pages: MutableList<Entry> = Collections.synchronizedList(ArrayList())

    fun track(remoteId: String?, sectionId: String, info: SectionPageInfo, grouped: Boolean) {
        pages.add(Entry(remoteId, sectionId, info, grouped))
    }
}

/** Gets the items of the pages just ahead of the current one ready, so flipping to them shows them at once. */
object SectionPrefetcher {
    /** How many pages ahead are prepared. */
    const val PAGES_AHEAD = 2

    private val prefetched = LinkedHashSet<String>()

    /** Notes the items of the next pages as prefetched and returns the ones that were not yet. */
    @Synchronized
    fun prefetch(currentPage: Int, groups: List<Group>): List<FeedItem> {
        val from = (currentPage + 1).coerceAtLeast(0)
        val to = (currentPage + PAGES_AHEAD).coerceAtMost(groups.size - 1)
        if (from > to) return emptyList()
        return groups.subList(from, to + 1).flatMap { it.items }.filter { item -> item.id != null && prefetched.add(item.id) }
    }
}
