/*
 * Post or video card whose cover look is set apart from binding: setHomeCarouselCover sets full
 * bleed and title size, while show only picks the label.
 */
package flipboard.gui.section.item

import android.content.Context
import android.util.TypedValue
import flipboard.model.FeedItem
import res.StringRes

/**
 * A post or video card of the home carousel. As the carousel's cover it goes edge to edge with
 * a larger title; a video that may play by itself says so.
 */
class PostVideoItemView(context: Context) : ItemCardView(context) {
    private var allowAutoPlay = false

    fun setAllowAutoPlay(allowAutoPlay: Boolean) {
        this.allowAutoPlay = allowAutoPlay
    }

    fun setHomeCarouselCover(isCover: Boolean) {
        applyFullBleed(isCover)
        // Both sizes are set here, so a reused card leaving cover mode returns to 20 sp.
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, if (isCover) COVER_TITLE_SP else TITLE_SP)
    }

    override fun show(item: FeedItem) {
        super.show(item)
        // A video item is its own playable; otherwise the inline video is, and with neither the
        // label is null.
        val playable = if (item.isVideo) item else item.inlineH264VideoItem
        setLabel(
            when {
                playable == null -> null
                allowAutoPlay -> context.getString(StringRes.item_card_label_video_autoplay)
                else -> context.getString(StringRes.item_card_label_video)
            }
        )
    }

    companion object {
        const val TITLE_SP = 20f
        const val COVER_TITLE_SP = 28f
    }
}
