/*
 * Aliases and one subclass only; each behaves as SilentObserver, ignoring values and logging
 * errors.
 */
package rx

import observers.SilentObserver

/** No-op terminal observers, under the names the switcher and the section cover use. */
typealias ObserverAdapter<T> = SilentObserver<T>

typealias SimpleObserver<T> = SilentObserver<T>

/** Ends a stream whose work is in its operators; an error only goes to the log. */
class ErrorConsumer : SilentObserver<Any>()
