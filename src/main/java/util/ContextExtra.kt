/*
 * Finds a view's hosting activity, both through a helper object and through an extension property,
 * each going through extensions.findActivity.
 */
package util

import android.view.View
import extensions.findActivity
import flipboard.activities.FlipboardActivity

object ContextExtra {
    /** The activity hosting [view]. */
    fun findActivity(view: View): FlipboardActivity = view.findActivity()
}

/** The activity hosting this view. */
val View.activity: FlipboardActivity
    get() = findActivity()
