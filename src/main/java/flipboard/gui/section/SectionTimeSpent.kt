package flipboard.gui.section

import android.os.SystemClock
import flipboard.model.FeedItem

/**
 * Time spent on each item: every call closes the interval of the previously recorded page and
 * credits its length to that page's items, then starts timing the new page. Pages are given as
 * their groups or their items.
 */
object SectionTimeSpent {
    private val timeByItemId = HashMap<String, Long>()
    private var currentIds: List<String> = emptyList()
    private var currentPage = -1
    private var startedAt = 0L

    @Synchronized
    fun record(pageIndex: Int, items: List<*>) {
        val now = SystemClock.elapsedRealtime()
        if (currentPage >= 0 && currentIds.isNotEmpty()) {
            val spent = now - startedAt
            currentIds.forEach { id -> timeByItemId[id] = (timeByItemId[id] ?: 0L) + spent }
        }
        currentPage = pageIndex
        startedAt = now
        currentIds = items.flatMap { element ->
            when (element) {
                is FeedItem -> listOfNotNull(element.id)
                is Group -> element.items.mapNotNull { it.id }
                else -> emptyList()
            }
        }
    }
}
