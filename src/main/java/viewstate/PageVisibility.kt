/*
 * Walks a view tree depth-first and tells each GroupVisibilityAwareInterface in it the page's new
 * visibility.
 */
package viewstate

import android.view.View
import android.view.ViewGroup
import visibility.GroupVisibilityAwareInterface

/**
 * Tells every view under [page] that implements GroupVisibilityAwareInterface that the page became
 * visible or hidden (e.g. a carousel starts or stops logging what it shows).
 */
fun setPageVisible(page: View, visible: Boolean) {
    // The page itself is told before its children, so a parent always hears first.
    if (page is GroupVisibilityAwareInterface) {
        page.onVisibilityChanged(visible)
    }
    if (page is ViewGroup) {
        // The recursion reaches every descendant.
        for (i in 0 until page.childCount) {
            setPageVisible(page.getChildAt(i), visible)
        }
    }
}
