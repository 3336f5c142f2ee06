/*
 * Handles a tap on an ad by way of the app's URL handler and AdManager's logging.
 */
package flipboard.service

import android.content.Intent
import android.net.Uri
import flipboard.activities.FlipboardActivity
import flipboard.model.Ad

/**
 * Stand-in for the ad clicks' handling (the ad network's SDK is not part of this build): opens the
 * click-out URL and reports the click with its tracking URLs to [AdManager].
 */
object AdHelper {
    fun handleClickOut(activity: FlipboardActivity, section: Section, ad: Ad, url: String) {
        // The app's own handler gets the link first, tagged as coming from an advertisement. A
        // generic view intent goes out only when that handler declines it.
        if (!FlipboardUrlHandler.handleUrl(activity, Uri.parse(url), "advertisement", null)) {
            activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        }
    }

    fun trackClick(clickValue: String?, clickTrackingUrls: List<String>?, ad: Ad, isAutoClick: Boolean) {
        // Each tracking URL is fired as a click and not as an impression. A null list fires none,
        // but the click is still logged.
        clickTrackingUrls?.forEach { AdManager.fireTrackingUrl(it, ad, true, false) }
        AdManager.trackClick(ad)
    }
}
