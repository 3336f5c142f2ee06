package toolkit

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.schedulers.Schedulers

/** Does the stream's work on a computation thread. */
fun <T : Any> Observable<T>.subscribeOnBackground(): Observable<T> = subscribeOn(Schedulers.computation())

/** Does the stream's work on the main thread, e.g. work that touches views or the ad manager. */
fun <T : Any> Observable<T>.subscribeOnMainThread(): Observable<T> = subscribeOn(AndroidSchedulers.mainThread())
