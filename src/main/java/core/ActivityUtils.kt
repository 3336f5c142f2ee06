/*
 * Looks up the FlipboardActivity that hosts a given view.
 */
package core

import android.view.View
import extensions.findActivity
import flipboard.activities.FlipboardActivity

object ActivityUtils {
    /** The activity hosting [view]. */
    fun findActivity(view: View): FlipboardActivity = view.findActivity()
}
