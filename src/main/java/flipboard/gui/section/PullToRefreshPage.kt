/*
 * Shows the pull-to-refresh prompt, turning an arrow and swapping its text each time the caller
 * says whether a release will refresh.
 */
package flipboard.gui.section

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.RelativeLayout
import flipboard.gui.FLTextView
import flipboard.gui.bindView
import resources.R

class PullToRefreshPage(context: Context, attrs: AttributeSet) : RelativeLayout(context, attrs) {

    private val arrowView: View by bindView(this, R.id.pull_to_refresh_arrow)
    val textView: FLTextView by bindView(this, R.id.pull_to_refresh_text)

    private var willRefresh: Boolean = false

    /**
     * Callers may replace these string resource ids; a new id only shows at the next change of
     * state.
     */
    var stateNotOverFlipTextId: Int = R.string.pull_to_refresh_not_over_flip
    var stateOverFlipTextId: Int = R.string.pull_to_refresh_over_flip

    fun setWillRefresh(willRefresh: Boolean) {
        // Repeated calls with the same value do nothing, which keeps the relative 180 and -180
        // degree turns paired, so the arrow switches between two orientations instead of drifting.
        if (willRefresh != this.willRefresh) {
            this.willRefresh = willRefresh
            if (willRefresh) {
                arrowView.animate().rotationBy(180f).setDuration(300).start()
                textView.setText(stateOverFlipTextId)
            } else {
                arrowView.animate().rotationBy(-180f).setDuration(300).start()
                textView.setText(stateNotOverFlipTextId)
            }
        }
    }
}
