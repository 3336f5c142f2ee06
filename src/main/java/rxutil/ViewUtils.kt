/*
 * Moves the delivery of a stream's values to the Android main thread. Where subscription happens
 * stays up to the caller.
 */
package rxutil

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Observable

object ViewUtils {
    /** The stream, delivered on the main thread. */
    fun <T : Any> observeOnMain(observable: Observable<T>): Observable<T> = observable.observeOn(AndroidSchedulers.mainThread())
}
