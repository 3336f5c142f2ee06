package util

import android.view.View
import flipboard.activities.FlipboardActivity

/** The activity hosting this view. */
fun View.findActivity(): FlipboardActivity = ContextExtra.findActivity(this)
