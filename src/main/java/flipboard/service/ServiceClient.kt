/*
 * Declares only the callback that callers implement to receive either a typed result or a possibly
 * null failure message.
 */
package flipboard.service

/** Calls to a third-party service through the app's server. */
object ServiceClient {
    /** Told a service call's answer: its result, or the failure message. */
    interface ResultObserver<T> {
        fun notifySuccess(result: T)
        fun notifyFailure(message: String?)
    }
}
