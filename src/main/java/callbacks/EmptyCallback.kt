package callbacks

/** The no-op observer under the name the report actions use. */
typealias EmptyCallback<T> = observers.SilentObserver<T>
