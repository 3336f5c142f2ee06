/*
 * Scheduler shorthands for RxJava streams, plus a way to tie a stream to a view's window.
 * viewDetaches turns the view's detach callback into a one-shot signal, and on() hands that signal
 * to takeUntil so the stream completes at the first detach.
 */
package extensions

import android.view.View
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.schedulers.Schedulers

/** Delivers the stream's events on the main thread. */
fun <T : Any> Observable<T>.observeOnMain(): Observable<T> = observeOn(AndroidSchedulers.mainThread())

/** Delivers the stream's events on a computation thread, for work that must stay off the main thread. */
fun <T : Any> Observable<T>.observeOnBackground(): Observable<T> = observeOn(Schedulers.computation())

/** Subscribes on the I/O scheduler, where network and disk requests belong. */
fun <T : Any> Observable<T>.subscribeOnIo(): Observable<T> = subscribeOn(Schedulers.io())

/**
 * Ties the stream to [view]: it completes when the view is detached from its window. A view that is
 * not attached yet lets events through until its first detach.
 */
fun <T : Any> Observable<T>.on(view: View): Observable<T> = takeUntil(viewDetaches(view))

/**
 * A new listener is added for each subscriber at subscribe time; the first detach emits once and
 * then completes.
 */
internal fun viewDetaches(view: View): Observable<Unit> = Observable.create { emitter ->
    val listener = object : View.OnAttachStateChangeListener {
        override fun onViewAttachedToWindow(v: View) {}

        override fun onViewDetachedFromWindow(v: View) {
            // takeUntil acts on this item; onComplete then ends the signal stream.
            emitter.onNext(Unit)
            emitter.onComplete()
        }
    }
    view.addOnAttachStateChangeListener(listener)
    // Runs when the signal completes or its subscription is disposed, and takes the listener off
    // the view.
    emitter.setCancellable { view.removeOnAttachStateChangeListener(listener) }
}

/** Does the work on the io scheduler and delivers the results on the main thread. */
fun <T : Any> Observable<T>.applySchedulers(): Observable<T> = subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())

/** Does the work, and delivers the results, off the main thread. */
fun <T : Any> Observable<T>.applyBackgroundScheduler(): Observable<T> = subscribeOn(Schedulers.io()).observeOn(Schedulers.io())
