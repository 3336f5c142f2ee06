/*
 * Kotlin property-delegate helpers: each returns a Lazy that looks up a child view, a colour or a
 * pixel dimension on the first read and keeps the result. The lookups use
 * LazyThreadSafetyMode.NONE, so they are meant to be read on the UI thread only.
 */
package flipboard.gui

import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat

/** Looks the child up by id the first time the property is read. */
fun <V : View> View.bindView(id: Int): Lazy<V> = lazy(LazyThreadSafetyMode.NONE) { findViewById<V>(id) }

/** The same lazy lookup, for a view given explicitly. */
@JvmName("bindViewOf")
fun <V : View> bindView(view: View, id: Int): Lazy<V> = view.bindView(id)

/** Lazy view lookups by id, for callers that name the holder. */
object ViewBinding {
    fun <V : View> bindView(view: View, id: Int): Lazy<V> = view.bindView(id)
}

/** A colour resource, resolved against the view's theme the first time it is read. */
fun View.bindColor(id: Int): Lazy<Int> = lazy(LazyThreadSafetyMode.NONE) { ContextCompat.getColor(context, id) }

/** A dimension resource in whole pixels, read the first time it is needed. */
fun View.bindDimension(id: Int): Lazy<Int> = lazy(LazyThreadSafetyMode.NONE) { resources.getDimensionPixelSize(id) }

/** Sets all four margins, start and end following the layout direction. */
fun ViewGroup.MarginLayoutParams.applyMargins(start: Int, top: Int, end: Int, bottom: Int) {
    // setMargins fills left and right; setting marginStart and marginEnd afterwards makes them
    // follow the layout direction, so in RTL start becomes the right margin.
    setMargins(start, top, end, bottom)
    marginStart = start
    marginEnd = end
}
