/*
 * Declares what a host screen reads from a section page presenter and tells it. The host reads the
 * current items, page position and busy state, moves between pages and switches visibility. It
 * also forwards its lifecycle calls, from onCreate with any saved state to onDestroy.
 */
package flipboard.gui.board

import android.os.Bundle
import flipboard.model.FeedItem
import flipboard.service.Section

/** What a screen that hosts a section's pages asks of the presenter that shows them. */
interface SectionViewPresenter {
    val currentItems: List<FeedItem>?
    val isFirstPage: Boolean
    val isBusy: Boolean
    val section: Section
    /** The state to hand back to [onCreate] after the host is recreated. */
    val saveState: Bundle?

    fun setPage(i: Int)

    /** Goes back to the first page; [withSnackbar] offers a snackbar to return to the page the user left. */
    fun resetToFirstPage(withSnackbar: Boolean = true)

    fun setContentActive(isVisible: Boolean, skipTracking: Boolean)

    fun onReady()

    fun onCreate(bundle: Bundle?)

    fun onDestroy()
}
