/*
 * A plain card that always labels its item as audio and can hide its source line.
 */
package flipboard.gui.section.item

import android.content.Context
import android.util.AttributeSet
import flipboard.model.FeedItem
import res.StringRes

/** An audio item (a podcast episode, a track): title, source and an audio label. */
class AudioView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : ItemCardView(context, attrs) {
    private var showSource = true

    /** [showSource]: whether the source line shows; [fullBleed]: edge to edge. */
    fun setFlags(showSource: Boolean, fullBleed: Boolean) {
        this.showSource = showSource
        applyFullBleed(fullBleed)
        // Re-shows a bound item so the new flags take effect at once.
        feedItem?.let { show(it) }
    }

    override fun show(item: FeedItem) {
        super.show(item)
        setLabel(context.getString(StringRes.item_card_label_audio))
        if (!showSource) {
            // Hidden after super.show, which makes the source visible whenever there is an author.
            sourceView.visibility = GONE
        }
    }
}
