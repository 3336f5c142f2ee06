/*
 * Ad card whose only state is a flipping flag that the page sets from outside; the flag is read on
 * each touch, and show only adds the ad label.
 */
package flipboard.gui.section.item

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import flipboard.model.FeedItem
import res.StringRes

/**
 * An ad-exchange rich ad card, reused from its ad holder. While the page is flipping the card
 * keeps touches away from the ad content, so a flip gesture never clicks the ad.
 */
class MraidAdxItemView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : ItemCardView(context, attrs) {
    private var flipping = false

    fun setFlipping(flipping: Boolean) {
        this.flipping = flipping
    }

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        // Returning true takes the gesture away from the children; otherwise the card's usual
        // interception decides.
        return flipping || super.onInterceptTouchEvent(ev)
    }

    override fun show(item: FeedItem) {
        super.show(item)
        setLabel(context.getString(StringRes.item_card_label_ad))
    }
}
