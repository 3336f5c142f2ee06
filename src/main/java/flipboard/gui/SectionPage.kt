/*
 * Declares the SectionPage contract and two View extensions that read a resource once, on first
 * use, and then cache it.
 */
package flipboard.gui

import android.view.View
import kotlin.properties.ReadOnlyProperty

/** A page that a section screen shows in place of the section's feed, told when it is entered and left. */
interface SectionPage {
    val view: View

    fun onEnter(sectionId: String, navFrom: String)

    fun onLeave()
}

/** A string resource, read when first used. */
fun View.bindLazy(id: Int): ReadOnlyProperty<View, String> {
    // NONE does no locking, so first reads from two threads could each load the resource.
    val text by lazy(LazyThreadSafetyMode.NONE) { context.getString(id) }
    return ReadOnlyProperty { _, _ -> text }
}

/** A dimension resource in pixels, read when first used. */
fun View.lazyDimension(id: Int): Lazy<Float> = lazy(LazyThreadSafetyMode.NONE) { resources.getDimension(id) }
