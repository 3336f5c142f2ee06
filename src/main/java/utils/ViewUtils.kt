/*
 * Stateless helpers for views: screen-size checks read from the system Resources, color and
 * drawable lookups that hand off to ContextCompat or the theme extension, RxJava scheduler
 * wrappers, and text setters that also switch a TextView's visibility. Several functions only
 * forward to another helper, so both names always give the same result. No state is kept; each
 * call reads what it needs from its arguments or from the system configuration.
 */
package utils

import android.content.Context
import android.content.res.Configuration
import android.content.res.Resources
import android.view.View
import android.widget.TextView
import android.graphics.drawable.Drawable
import androidx.core.content.ContextCompat
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.schedulers.Schedulers
import extensions.getThemeColor

/** View and display helpers shared by the section views. */
object ViewUtils {
    /** Large screens (sw600dp and up) get the tablet layouts. */
    fun isTablet(): Boolean {
        // Resources.getSystem() reports the device's configuration, not an Activity's, so the
        // answer does not follow a window's size.
        val configuration = Resources.getSystem().configuration
        // Either test is enough: a smallest width of 600dp or more, or a masked screenLayout size
        // class of LARGE or above. A 360dp phone in the normal size class gives false.
        return configuration.smallestScreenWidthDp >= 600 ||
            (configuration.screenLayout and Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE
    }

    /**
     * Width in physical pixels, e.g. 720 for a 360dp width at xhdpi's density factor of 2.
     */
    fun screenWidth(): Int = Resources.getSystem().displayMetrics.widthPixels

    /** A color theme attribute, e.g. AttrRes.caption_text_inverted. */
    fun getAttrColor(context: Context, attr: Int): Int = context.getThemeColor(attr)

    /** A color resource, e.g. ColorRes.caption_text. */
    fun getColor(context: Context, colorRes: Int): Int = ContextCompat.getColor(context, colorRes)

    /**
     * Forwards to getColor unchanged.
     */
    fun getColorCompat(context: Context, colorRes: Int): Int = getColor(context, colorRes)

    /**
     * Forwards to getAttrColor unchanged.
     */
    fun getThemeColor(context: Context, attr: Int): Int = getAttrColor(context, attr)

    fun getDrawableCompat(context: Context, drawableRes: Int): Drawable? = ContextCompat.getDrawable(context, drawableRes)

    /**
     * subscribeOn sets where the upstream subscription runs, wherever it sits in the chain.
     */
    fun <T : Any> subscribeOnIo(observable: Observable<T>): Observable<T> = observable.subscribeOn(Schedulers.io())

    /**
     * observeOn moves only the emissions below it, so it has to come after the work it hands off;
     * applySchedulers chains it last.
     */
    fun <T : Any> observeOnMain(observable: Observable<T>): Observable<T> = observable.observeOn(AndroidSchedulers.mainThread())

    /** Work on the io threads, answers on the main thread. */
    fun <T : Any> applySchedulers(observable: Observable<T>): Observable<T> = observeOnMain(subscribeOnIo(observable))

    fun setText(textView: TextView, text: CharSequence?) {
        textView.text = text
    }

    /** Shows [text], or removes the view from the layout when the text is null or empty. */
    fun setTextOrGone(textView: TextView, text: CharSequence?) {
        // Both null and "" count as nothing to show. A string of spaces is not empty and is shown.
        if (text.isNullOrEmpty()) {
            textView.visibility = View.GONE
        } else {
            // VISIBLE is set explicitly because an earlier call may have left the view GONE.
            textView.text = text
            textView.visibility = View.VISIBLE
        }
    }

    /**
     * Forwards to setTextOrGone, so an empty text yields GONE.
     */
    fun setTextOrHide(textView: TextView, text: CharSequence?) = setTextOrGone(textView, text)
}
