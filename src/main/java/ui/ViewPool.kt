/*
 * Call recycle freely: it leaves the view untouched and holds no reference to it.
 */
package ui

import android.view.View

/** Told of detached views (e.g. page toolbars) that could be reused: new pages inflate their own, so none is kept. */
class ViewPool(maxSize: Int) {
    fun recycle(view: View) {
    }
}
