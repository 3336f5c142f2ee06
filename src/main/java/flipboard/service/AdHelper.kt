package flipboard.service

import android.content.Intent
import android.net.Uri
import flipboard.activities.FlipboardActivity
import flipboard.model.Ad

/** What an ad's clicks do: open the click-out URL and report the click with its tracking URLs. */
object AdHelper {
    fun handleClickOut(activity: FlipboardActivity, section: Section, ad: Ad, url: String) {
        if (!FlipboardUrlHandler.handleUrl(activity, Uri.parse(url), "advertisement", null)) {
            activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        }
    }

    fun trackClick(clickValue: String?, clickTrackingUrls: List<String>?, ad: Ad, isAutoClick: Boolean) {
        clickTrackingUrls?.forEach { AdManager.fireTrackingUrl(it, ad, true, false) }
        AdManager.trackClick(ad)
    }
}
