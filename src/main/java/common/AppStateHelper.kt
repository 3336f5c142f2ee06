/*
 * Tracks foreground and background, and the resumed activity, by registering activity lifecycle
 * callbacks the first time appStates or currentActivity is used. Started activities are kept in a
 * set: the first start emits Foreground, and the stop that empties the set emits Background. These
 * states go out through a PublishSubject, which replays nothing to late subscribers. The resumed
 * activity is held weakly, so the helper does not keep it alive.
 */
package common

import android.app.Activity
import android.app.Application
import android.os.Bundle
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.subjects.PublishSubject
import java.lang.ref.WeakReference

/**
 * Tells whether the app is in the foreground (some activity started) or in the background, from the
 * activity lifecycle callbacks of the application. It also remembers the activity in front, for
 * helpers that are not handed one.
 */
object AppStateHelper {
    sealed class AppState {
        object Foreground : AppState()
        object Background : AppState()
    }

    private val states = PublishSubject.create<AppState>()
    private val startedActivities = HashSet<Activity>()
    private var resumedActivity: WeakReference<Activity>? = null
    /** The application the callbacks are registered with (a new one under each test host). */
    private var registered: Application? = null

    /** Changes of the app state from now on: Foreground when the first activity starts, Background when the last stops. */
    fun appStates(): Observable<AppState> {
        ensureRegistered()
        return states.hide()
    }

    /** The activity the user sees, or null while the app is in the background. */
    val currentActivity: Activity?
        get() {
            ensureRegistered()
            return resumedActivity?.get()
        }

    /**
     * Synchronized so that two first callers do not both register. The identity check registers
     * again when the running application is a different object, and the set keeps its old
     * contents.
     */
    @Synchronized
    private fun ensureRegistered() {
        val application = application()
        if (registered === application) return
        registered = application
        application.registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
            override fun onActivityStarted(activity: Activity) {
                // Checked before adding, so Foreground fires only on the first start and not when
                // one activity starts another.
                if (startedActivities.isEmpty()) states.onNext(AppState.Foreground)
                startedActivities.add(activity)
            }

            override fun onActivityStopped(activity: Activity) {
                // Activities started before this helper registered are not counted.
                if (startedActivities.remove(activity) && startedActivities.isEmpty()) states.onNext(AppState.Background)
            }

            override fun onActivityResumed(activity: Activity) {
                resumedActivity = WeakReference(activity)
            }

            override fun onActivityPaused(activity: Activity) {
                // Only the activity currently held is cleared, so a late pause of an older
                // activity after the next resume does not drop the new one.
                if (resumedActivity?.get() === activity) resumedActivity = null
            }

            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
            override fun onActivityDestroyed(activity: Activity) {}
        })
    }

    /** The running application, as the framework's ActivityThread knows it. */
    private fun application(): Application =
        Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null) as Application
}
