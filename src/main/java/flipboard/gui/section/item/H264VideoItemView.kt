/*
 * A plain card whose label says whether the video may play by itself; the flag is set from outside
 * through setAllowAutoPlay.
 */
package flipboard.gui.section.item

import android.content.Context
import flipboard.gui.section.SectionViewUsageTracker
import flipboard.model.FeedItem
import res.StringRes

/**
 * A video with a direct (H.264) stream. Only the first video of a page may play by itself; the
 * others are labelled as videos to tap.
 */
class H264VideoItemView(context: Context) : ItemCardView(context) {
    private var allowAutoPlay = false
    private var sectionViewUsageTracker: SectionViewUsageTracker? = null

    fun setSectionViewUsageTracker(tracker: SectionViewUsageTracker?) {
        sectionViewUsageTracker = tracker
    }

    fun setAllowAutoPlay(allowAutoPlay: Boolean) {
        this.allowAutoPlay = allowAutoPlay
        // Re-shows a bound item so the label follows the new flag.
        feedItem?.let { show(it) }
    }

    override fun show(item: FeedItem) {
        super.show(item)
        // The autoplay label when allowed, the plain video label otherwise.
        setLabel(context.getString(if (allowAutoPlay) StringRes.item_card_label_video_autoplay else StringRes.item_card_label_video))
    }
}
