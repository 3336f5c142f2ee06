/*
 * Thin aliases for the profile page: a resource colour lookup, and RxJava shortcuts to subscribe
 * on the io pool and to observe on the main thread.
 */
package toolbox

import android.content.Context
import androidx.core.content.ContextCompat
import io.reactivex.rxjava3.core.Observable

/** The app's helpers under the names the profile page uses. */
typealias FormatUtils = extensions.FormatUtils

fun getColor(context: Context, colorRes: Int): Int = ContextCompat.getColor(context, colorRes)

fun <T : Any> Observable<T>.observeOnMain(): Observable<T> = observeOn(io.reactivex.rxjava3.android.schedulers.AndroidSchedulers.mainThread())

fun <T : Any> Observable<T>.subscribeOnIo(): Observable<T> = subscribeOn(io.reactivex.rxjava3.schedulers.Schedulers.io())
