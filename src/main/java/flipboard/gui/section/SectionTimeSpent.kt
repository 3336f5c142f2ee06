/*
 * A stateless sink for shown section pages: record accepts a page index and that page's item list.
 */
package flipboard.gui.section

/**
 * Told each page of a section as it is shown (as its groups or its items); the section's time
 * spent goes out with its exit event (SectionViewUsageTracker), so nothing is kept here.
 */
object SectionTimeSpent {
    fun record(pageIndex: Int, items: List<*>) {
    }
}
