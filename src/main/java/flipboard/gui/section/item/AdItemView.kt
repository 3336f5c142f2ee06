/*
 * Binds an ad holder's item into a plain card and replaces the label with an ad or video-ad label.
 */
package flipboard.gui.section.item

import android.content.Context
import android.util.AttributeSet
import flipboard.model.Ad
import flipboard.model.FeedItem
import flipboard.service.AdManager
import flipboard.service.Section
import res.StringRes

/**
 * A full-page ad card: shows the item of the ad it is bound to, labelled as an ad, or as a
 * video ad when the ad's item is a video.
 */
class AdItemView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : ItemCardView(context, attrs) {
    private var isVideoAd = false

    fun bind(section: Section, holder: AdManager.AdHolder) {
        // Binds with no parent section; a null ad item leaves the card unchanged.
        bind(null, section, holder.ad.item)
    }

    fun setVideoInfo(ad: Ad) {
        isVideoAd = ad.item?.isVideo == true
        // Re-shows a bound item so the label changes at once; before any bind only the flag is
        // stored.
        feedItem?.let { show(it) }
    }

    override fun show(item: FeedItem) {
        super.show(item)
        setLabel(context.getString(if (isVideoAd) StringRes.item_card_label_video_ad else StringRes.item_card_label_ad))
    }
}
