/*
 * A single shared tracker is handed to every view, whichever view is passed; its start and stop
 * calls accept their flags and do nothing.
 */
package core

import android.view.View

/** Told when a view's page becomes active and when it stops being so: no job here counts impressions. */
class ImpressionTracker private constructor() {
    fun startTracking(restart: Boolean, force: Boolean) {
    }

    fun stopTracking() {
    }

    companion object {
        private val tracker = ImpressionTracker()

        fun forView(view: View): ImpressionTracker = tracker
    }
}
