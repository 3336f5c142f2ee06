/*
 * Paces the ads of one section. fetchAds records the request, asks AdNetwork for ads sized to the
 * page, and in a main-thread post sorts them into a full-page queue and a native queue, offering
 * the head of each to onAd. A full-page ad stays queued through nextFullPageAd until
 * onFullPageAdPlaced or discardAd removes it. onPageChanged tracks progress and releases native
 * ads one at a time.
 */
package flipboard.service

import android.graphics.Point
import android.os.Handler
import android.os.Looper
import android.view.View
import flipboard.activities.FlipboardActivity
import flipboard.ads.AdNetwork
import flipboard.gui.section.Group
import flipboard.model.Ad
import flipboard.model.FeedItem
import flipboard.util.Log
import flipboard.util.Logger
import java.util.Collections

/**
 * The ads of one section: asks for ads once the section is entered, hands the received ones to the
 * section through [onAd], queues full-page ads and tracks which pages the user has seen and where the
 * last ad was shown.
 */
class AdManager private constructor(
    val sectionId: String,
    private val pageSize: () -> Point,
    private val onAd: (AdHolder) -> Unit,
) {
    /** An ad and what shows it: the asset of a full-page ad, or the view of a web ad. */
    class AdHolder(val ad: Ad, val asset: Ad.Asset?) {
        var adView: View? = null

        /** Keywords the pages around the ad must not contain. */
        val brandSafetyKeys: List<String>? get() = ad.brand_safety_keywords
    }

    /** An ad request held back until the user answers the consent question. */
    var pendingConsent = false

    /** The furthest page the user has reached. */
    var maxSeenPage = 0
        private set

    /** The page the last ad was shown on, -1 before any. */
    var lastAdIndex = -1
        private set

    private val fullPageAds = ArrayDeque<AdHolder>()
    /** Native ads received and not yet handed on: the next one goes once the previous one is seen. */
    private val nativeAds = ArrayDeque<AdHolder>()
    /**
     * Ads already reported as seen, so an ad on a page shown again is not reported twice.
     */
    private val seenAds = HashSet<Ad>()
    /**
     * Set by nextFullPageAd and cleared on placement, on every flip or through setAdLoading. While
     * it is set, hasFullPageAdReady answers false.
     */
    private var adLoading = false
    private var destroyed = false

    /**
     * Asks the ad network for the section's ads. The answer comes later, as one over the network:
     * full-page ads are queued, the first native ad is handed on.
     */
    fun fetchAds(pageIndex: Int, flipCount: Int, itemCount: Int, lastItem: FeedItem?, groups: List<Group>) {
        if (destroyed) return
        val size = pageSize()
        requests.add(sectionId)
        val ads = AdNetwork.request(sectionId, size.x, size.y)
        // Delivery is posted to the main looper, so onAd never runs inside fetchAds. The destroyed
        // check is repeated because destroy may come before the post runs.
        Handler(Looper.getMainLooper()).post {
            if (destroyed) return@post
            for (ad in ads) {
                val holder = AdHolder(ad, ad.getBestAssetToDisplay(size.x, size.y, true))
                ad.item?.adHolder = holder
                (if (ad.isNative) nativeAds else fullPageAds).add(holder)
            }
            // The full-page head is only peeked, so it stays queued for nextFullPageAd. The native
            // head is removed, and the next one waits until an ad is seen.
            fullPageAds.firstOrNull()?.let(onAd)
            nativeAds.removeFirstOrNull()?.let(onAd)
        }
    }

    /** Whether a full-page ad is waiting for a slot and none is being checked. */
    fun hasFullPageAdReady(): Boolean = !adLoading && fullPageAds.isNotEmpty()

    /** Takes the next full-page ad, aimed at the page after the spacing its ad asks for. */
    fun nextFullPageAd(currentPage: Int, lastItem: FeedItem?, groups: List<Group>): AdHolder? {
        // The ad stays queued until it is placed; a failed brand-safety check has already moved its page on.
        val holder = fullPageAds.firstOrNull() ?: return null
        // An ad whose page has already been reached moves on. For example, currentPage 4,
        // lastAdIndex 2 and min_pages_before_shown 3 give max(5, 6) = page 6. An ad still ahead
        // keeps its page.
        if (holder.ad.page <= currentPage) holder.ad.page = maxOf(currentPage + 1, lastAdIndex + holder.ad.min_pages_before_shown + 1)
        adLoading = true
        return holder
    }

    fun onFullPageAdPlaced(holder: AdHolder) {
        // AdHolder keeps default equality, so only this exact holder leaves the queue.
        fullPageAds.remove(holder)
        adLoading = false
    }

    fun setAdLoading(loading: Boolean) {
        adLoading = loading
    }

    /** Drops an ad that found no place. */
    fun discardAd(holder: AdHolder, currentPage: Int, groups: List<Group>) {
        // adLoading is left as it is; the next flip or setAdLoading clears it.
        fullPageAds.remove(holder)
        log.debug("Discarded ad ${holder.ad.ad_id} at page $currentPage of ${groups.size}")
    }

    /** Notes the page the user landed on and reports an ad on it the first time it is seen. */
    fun onPageChanged(position: Int, ad: Ad?, itemCount: Int, activity: FlipboardActivity, lastItem: FeedItem?, groups: List<Group>, onSeen: (Ad) -> Unit) {
        // This value only grows, so flipping back keeps the furthest page.
        maxSeenPage = maxOf(maxSeenPage, position)
        // A flip ends any brand-safety check, so the queued full-page ad may be checked again here.
        adLoading = false
        // HashSet.add is false for an ad seen before, so onSeen, lastAdIndex and the native
        // release happen once per ad.
        if (ad != null && seenAds.add(ad)) {
            // The seen ad's placement is measured from the ad before it.
            onSeen(ad)
            // A full-page ad counts at its own page field, which nextFullPageAd may have moved on.
            // That value then spaces the next full-page ad.
            lastAdIndex = if (ad.isNative) position else ad.page
            if (ad.isNative && !destroyed) nativeAds.removeFirstOrNull()?.let(onAd)
        }
    }

    fun destroy() {
        destroyed = true
        // Queued holders are dropped, and a post already pending sees destroyed and delivers
        // nothing.
        fullPageAds.clear()
        nativeAds.clear()
    }

    companion object {
        @JvmField
        val log: Logger = Log.getLogger("ads")

        /** The section of every ad request made, oldest first. */
        @JvmField
        val requests: MutableList<String> = Collections.synchronizedList(ArrayList())

        fun createForSection(sectionId: String, pageSize: () -> Point, onAd: (AdHolder) -> Unit): AdManager =
            AdManager(sectionId, pageSize, onAd)

        /** Fires a tracking URL of the ad; the ad network stand-in has no tracking server, so it is logged. */
        fun fireTrackingUrl(url: String, ad: Ad, isClick: Boolean, isImpression: Boolean) {
            log.debug("Tracking ${ad.ad_id}: $url")
        }

        /** Logs a click on the ad. */
        fun trackClick(ad: Ad) {
            log.debug("Click on ${ad.ad_id}")
        }

        private fun Logger.debug(message: String) {
            // Written to logcat only while the logger is enabled, tagged with the shared tag
            // joined to the logger's name.
            if (isEnabled) android.util.Log.d(Logger.tag + ": " + name, message)
        }
    }
}

/** Full-page ads that are shown as feed items of their own (full-bleed MRAID, custom templates). */
object FullPageAds {
    /** Told that the item is about to be placed as the section's full-page ad: nothing here needs it. */
    fun prepare(section: Section, item: FeedItem) {
    }
}
