/*
 * Object-scoped entry to findActivity, which throws when no FlipboardActivity hosts the view.
 */
package extensions

import android.view.View
import flipboard.activities.FlipboardActivity

object ActivityExtensions {
    /** The activity hosting [view]. */
    fun getActivity(view: View): FlipboardActivity = view.findActivity()
}
