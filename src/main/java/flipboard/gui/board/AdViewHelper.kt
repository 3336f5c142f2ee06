/*
 * Holds feed ad helpers and the brand-safety settings. AdViewHelper matches an ad's type against
 * the brand-safety constant and tears down an AdHolder's view. BrandSafetyConfig reads three
 * server-set values from the shared preferences and falls back to off, a bundle of 2 and 1 extra
 * page when the preferences are unavailable or a key is missing.
 */
package flipboard.gui.board

import android.view.ViewGroup
import android.webkit.WebView
import flipboard.model.Ad
import flipboard.service.AdManager
import flipboard.service.SharedPreferencesProvider

/** Ad view housekeeping for the feed. */
object AdViewHelper {
    const val AD_TYPE_BRAND_SAFETY = "brand_safety"

    /** Brand-safety ads may only be shown between pages that passed the brand-safety check. */
    fun isBrandSafetyAd(ad: Ad): Boolean = ad.ad_type == AD_TYPE_BRAND_SAFETY

    /** Detaches the holder's ad view and frees a web view's resources; the holder forgets it. */
    fun destroyAdView(holder: AdManager.AdHolder) {
        // With no view there is nothing to do; repeated calls are harmless because the holder is
        // cleared at the end.
        val view = holder.adView ?: return
        (view.parent as? ViewGroup)?.removeView(view)
        // The view was detached first, as WebView.destroy expects; other view types are only
        // detached.
        if (view is WebView) view.destroy()
        holder.adView = null
    }
}

/** How brand safety shapes ad placement: set by the server's config through the app's preferences. */
object BrandSafetyConfig {
    const val PREF_ENABLED = "brand_safety_enabled"
    const val PREF_BUNDLE_SIZE = "brand_safety_bundle_size"
    const val PREF_EXTRA_PAGES = "brand_safety_extra_pages"

    fun isBrandSafetyEnabled(): Boolean = SharedPreferencesProvider.sharedPreferences?.getBoolean(PREF_ENABLED, false) ?: false

    /** How many pages in a row must be brand safe around a brand-safety ad. */
    fun brandSafetyBundleSize(): Int = SharedPreferencesProvider.sharedPreferences?.getInt(PREF_BUNDLE_SIZE, 2) ?: 2

    /** Pages built ahead of the bundle, so an ad can be placed before the user gets there. */
    fun extraPages(): Int = SharedPreferencesProvider.sharedPreferences?.getInt(PREF_EXTRA_PAGES, 1) ?: 1
}
