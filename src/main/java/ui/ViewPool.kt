package ui

import android.view.View

/**
 * Keeps up to [maxSize] detached views (e.g. page toolbars) for reuse, so new pages need not inflate
 * them again. Views beyond that are dropped.
 */
class ViewPool(private val maxSize: Int) {
    private val views = ArrayDeque<View>()

    fun recycle(view: View) {
        if (views.size < maxSize) {
            views.addLast(view)
        }
    }
}
