/*
 * Both methods have empty bodies, so calls to them at any time store, fetch and change nothing.
 */
package flipboard.service

import flipboard.gui.section.Group

/** Told what the server said about each page fetched for a section: no job here keeps it. */
object PageInfoTracker {
    fun track(remoteId: String?, sectionId: String, info: SectionPageInfo, grouped: Boolean) {
    }
}

/** Told the page being read: the items of the pages ahead are in memory already, so nothing is fetched ahead. */
object SectionPrefetcher {
    fun prefetch(currentPage: Int, groups: List<Group>) {
    }
}
