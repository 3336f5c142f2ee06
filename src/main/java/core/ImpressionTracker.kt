package core

import android.os.SystemClock
import android.view.View
import java.util.WeakHashMap

/** How long a view has been on screen while active: started and stopped as its page becomes active. */
class ImpressionTracker private constructor() {
    private var startedAt = -1L
    /** Milliseconds shown over all finished impressions. */
    var shownMillis = 0L
        private set
    var impressions = 0
        private set

    fun startTracking(restart: Boolean, force: Boolean) {
        if (startedAt >= 0 && !restart && !force) return
        startedAt = SystemClock.uptimeMillis()
        impressions++
    }

    fun stopTracking() {
        if (startedAt < 0) return
        shownMillis += SystemClock.uptimeMillis() - startedAt
        startedAt = -1
    }

    companion object {
        private val trackers = WeakHashMap<View, ImpressionTracker>()

        fun forView(view: View): ImpressionTracker = trackers.getOrPut(view) { ImpressionTracker() }
    }
}
