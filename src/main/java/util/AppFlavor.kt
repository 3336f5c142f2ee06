package util

import android.view.View
import flipboard.service.FlipboardManager
import io.reactivex.rxjava3.core.Observable

/** What this build of the app offers. */
object AppFlavor {
    /** Signing in is offered to a user who is not signed in yet. */
    fun isAccountLoginEnabled(): Boolean = FlipboardManager.instance.user.isLoggedOut()
}

/** Completes the stream when the activity that shows [view] is destroyed. */
fun <T : Any> Observable<T>.bindToActivity(view: View): Observable<T> = LifecycleBinder.bind(this, view.activity)
