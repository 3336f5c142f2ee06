package common

import android.content.Context
import androidx.core.content.ContextCompat
import extensions.observeOnMain
import io.reactivex.rxjava3.core.Observable

/** A color resource in the given context's theme. */
fun colorOf(context: Context, colorRes: Int): Int = ContextCompat.getColor(context, colorRes)

/** Delivers the stream's events on the main thread, where views may be touched. */
fun <T : Any> Observable<T>.deliverOnMain(): Observable<T> = observeOnMain()
