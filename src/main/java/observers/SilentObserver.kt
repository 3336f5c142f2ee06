/*
 * An open Observer whose callbacks do nothing except onError, which logs at debug level. Because
 * the error reaches onError, RxJava treats it as handled, and subclasses override only the
 * callbacks they need.
 */
package observers

import io.reactivex.rxjava3.core.Observer
import io.reactivex.rxjava3.disposables.Disposable

/**
 * Ends a stream whose work is all in its operators (doOnNext, doOnError, ...): it ignores the
 * values, and an error only goes to the log instead of crashing the app as an unhandled error would.
 */
open class SilentObserver<T : Any> : Observer<T> {
    override fun onSubscribe(d: Disposable) {}

    override fun onNext(t: T) {}

    override fun onError(e: Throwable) {
        android.util.Log.d("SilentObserver", "stream ended with an error", e)
    }

    override fun onComplete() {}
}

/** The same no-op observer under the name the item views use. */
typealias EmptyObserver<T> = SilentObserver<T>
