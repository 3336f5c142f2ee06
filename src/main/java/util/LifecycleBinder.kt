/*
 * Ties RxJava streams to an activity's lifecycle or to a view's attachment. bind(observable,
 * owner) applies takeUntil with a signal built from lifecycle events; the view variants delegate
 * to extensions.on.
 */
package util

import android.view.View
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import extensions.on
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.ObservableTransformer

/**
 * Ends streams with the lifetime of what shows their results, so a destroyed screen or a detached
 * view no longer receives events and is not kept alive by the subscription.
 */
object LifecycleBinder {
    /** Completes [observable] when [owner] (an activity) is destroyed. */
    fun <T : Any> bind(observable: Observable<T>, owner: LifecycleOwner): Observable<T> =
        observable.takeUntil(destroyOf(owner))

    /** For compose(): completes the stream when [view] is detached from its window. */
    fun <T : Any> bind(view: View): ObservableTransformer<T, T> = ObservableTransformer<T, T> { upstream -> upstream.on(view) }

    private fun destroyOf(owner: LifecycleOwner): Observable<Unit> = Observable.create<Unit> { emitter ->
        val lifecycle = owner.lifecycle
        // If the lifecycle is already destroyed, the signal fires at once, so a stream bound this
        // late ends as soon as it is subscribed.
        if (lifecycle.currentState == Lifecycle.State.DESTROYED) {
            emitter.onNext(Unit)
            emitter.onComplete()
            return@create
        }
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_DESTROY) {
                // takeUntil stops at the first item, so completing right after it changes nothing.
                emitter.onNext(Unit)
                emitter.onComplete()
            }
        }
        lifecycle.addObserver(observer)
        // Cancelled when takeUntil disposes the signal, on destroy or on an earlier end of the
        // outer stream, so the lifecycle keeps no observer afterwards.
        emitter.setCancellable { lifecycle.removeObserver(observer) }
    }
        // Lifecycle observers may only be added and removed on the main thread.
        .subscribeOn(AndroidSchedulers.mainThread())
        .unsubscribeOn(AndroidSchedulers.mainThread())
}

/** Completes the stream when [view] is detached from its window. */
fun <T : Any> Observable<T>.bindToView(view: View): Observable<T> = on(view)
