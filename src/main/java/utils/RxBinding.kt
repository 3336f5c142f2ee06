package utils

import androidx.lifecycle.LifecycleOwner
import io.reactivex.rxjava3.core.Observable
import util.LifecycleBinder

/** Completes the stream when [activity] is destroyed. */
fun <T : Any> Observable<T>.bindTo(activity: LifecycleOwner): Observable<T> = LifecycleBinder.bind(this, activity)
