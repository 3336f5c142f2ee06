/*
 * Opens a section search in a dialog, seeded with an optional query, and navigates to the section
 * the user picks.
 */
package flipboard.home

import androidx.appcompat.app.AlertDialog
import flipboard.activities.FlipboardActivity
import flipboard.gui.section.SectionLinkNavigator
import search.SectionSearchView

/** Opens search, optionally starting from a query. */
class SearchNavigator private constructor(private val query: String?) {
    /** Shows the section search; picking a result opens that section. */
    fun open(activity: FlipboardActivity, navFrom: String) {
        // Declared before the search view so that the pick callback can dismiss the dialog, which
        // is created after it.
        var dialog: AlertDialog? = null
        val searchView = SectionSearchView(activity, query, false) { section ->
            dialog?.dismiss()
            SectionLinkNavigator.fromSection(section).navigate(activity, navFrom)
        }
        dialog = AlertDialog.Builder(activity).setView(searchView.view).show()
    }

    companion object {
        fun create(query: String?) = SearchNavigator(query)
    }
}
