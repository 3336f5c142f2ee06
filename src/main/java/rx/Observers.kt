package rx

import observers.SilentObserver

/** No-op terminal observers, under the names the switcher and the section cover use. */
typealias ObserverAdapter<T> = SilentObserver<T>

typealias SimpleObserver<T> = SilentObserver<T>
