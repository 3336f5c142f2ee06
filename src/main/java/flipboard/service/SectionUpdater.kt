/*
 * Forwards every argument unchanged to updateSection, which runs SectionFetcher.refresh.
 */
package flipboard.service

/** Fetches a section again after it changed: the same as [updateSection]. */
object SectionUpdater {
    fun update(section: Section, wasAutoRefresh: Boolean, flushCache: Boolean) = updateSection(section, wasAutoRefresh, flushCache)
}
