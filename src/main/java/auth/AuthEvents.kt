/*
 * Exposes one shared bus for sign-in state. Its stream never emits and never completes, so
 * subscribers never get an update.
 */
package auth

import io.reactivex.rxjava3.core.Observable

/** The user's sign-in state, for screens that show it. */
object AuthEvents {
    /**
     * One bus for the whole process, created when AuthEvents is first used.
     */
    val eventBus = AuthEventBus()

    class AuthEventBus {
        /**
         * Each change of the user's sign-in state (signed in or not). Signing in (AccountLoginActivity)
         * is a stand-in that never succeeds, so none comes.
         */
        fun state(): Observable<Boolean> = Observable.never()
    }
}
