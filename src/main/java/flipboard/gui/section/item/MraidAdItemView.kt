/*
 * Ad card that labels itself as an ad and holds a one-shot callback. The paginator registers the
 * callback with setOnMraidViewLoaded, and the next show posts it to the main thread and forgets
 * it. setLightBackground does not depend on binding and can be called at any time.
 */
package flipboard.gui.section.item

import android.content.Context
import android.util.AttributeSet
import androidx.core.content.ContextCompat
import flipboard.model.FeedItem
import res.ColorRes
import res.StringRes

/** The name the paginator uses for the MRAID ad card: the same class. */
typealias MraidAdView = MraidAdItemView

/**
 * A rich (MRAID) ad card. The paginator creates and binds it as soon as the ad arrives and
 * places the ad once the card reports it has loaded; the card shows the ad item it is bound to.
 */
class MraidAdItemView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : ItemCardView(context, attrs) {
    /**
     * Null when no callback is waiting; it must be set before show for the next show to fire it.
     */
    private var onMraidViewLoaded: (() -> Unit)? = null

    fun setOnMraidViewLoaded(onLoaded: () -> Unit) {
        onMraidViewLoaded = onLoaded
    }

    /** On a page shared with other items the ad sits on a light background. */
    fun setLightBackground(light: Boolean) {
        if (light) {
            setBackgroundColor(ContextCompat.getColor(context, ColorRes.item_card_light_background))
        } else {
            background = null
        }
    }

    override fun show(item: FeedItem) {
        super.show(item)
        setLabel(context.getString(StringRes.item_card_label_ad))
        // The content loads once bound; the ad is then ready to be placed, once.
        onMraidViewLoaded?.let { android.os.Handler(android.os.Looper.getMainLooper()).post(it) }
        // Cleared at once, so later shows never fire it again unless a new callback is set.
        onMraidViewLoaded = null
    }
}
