/*
 * Models an ad as decoded from the server and adds two decisions: whether it is native, and which
 * full-page asset to show for a given page size. Companion ads nest further Ad objects, so one
 * response can carry a tree of ads. The placement fields are plain ints that start at 0.
 */
package flipboard.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * An ad from the ad server. A native ad carries the feed item it shows; a full-page ad carries
 * assets (creatives) of several sizes. Placement fields (page, position, drift, section) are
 * filled in by the app as the ad is placed and tracked.
 */
public class Ad {
    public String ad_id;
    public String ad_type;
    public String sub_type;
    /** Transient: the item points back at its ad (flintAd), which JSON cannot hold. */
    public transient FeedItem item;
    public List<Asset> assets;
    public int min_pages_before_shown;
    public int min_items_before_shown;
    public int position;
    public int page;
    public int placementIndex;
    public int adDrift;
    public String sectionId;
    public List<CompanionAd> companion_ads;
    /** Words that the pages around a full-page ad must not contain (its brand-safety check). */
    public List<String> brand_safety_keywords;
    public DfpCompanionAd dfp_companion_ad;
    @SerializedName("metric_values")
    public AdMetricValues metricValues;

    /** Native ads show inside the feed as items; all others take a page of their own. */
    public boolean isNative() {
        // Comparing from the literal keeps a null ad_type false instead of throwing.
        return "native".equals(ad_type);
    }

    /**
     * The asset that fits a width x height page best: the largest one that fits, or, when none
     * fits and allowLargerThanPage is set, the smallest of the larger ones.
     */
    public Asset getBestAssetToDisplay(int width, int height, boolean allowLargerThanPage) {
        // Without an asset list the result is null, whatever allowLargerThanPage says.
        if (assets == null) return null;
        Asset best = null;
        Asset smallestLarger = null;
        for (Asset asset : assets) {
            if (asset.width <= width && asset.height <= height) {
                // Area decides; on a tie the earlier asset stays, because the comparison is
                // strict.
                if (best == null || asset.width * asset.height > best.width * best.height) best = asset;
            } else if (smallestLarger == null || asset.width * asset.height < smallestLarger.width * smallestLarger.height) {
                smallestLarger = asset;
            }
        }
        // Example: on a 1080x1920 page, assets 720x1280, 1080x1920 and 1536x2048 give 1080x1920.
        // On a 600x800 page none fits, so the result is 720x1280 when larger assets are allowed,
        // else null.
        return best != null || !allowLargerThanPage ? best : smallestLarger;
    }

    @Override
    public String toString() {
        return "Ad{" + ad_id + " " + ad_type + "}";
    }

    /** A video ad's stream: its URL, metrics and whether it is upright. */
    public static class VideoInfo {
        public String url;
        public AdMetricValues metric_values;
        public boolean vertical;
    }

    /** One creative of a full-page ad. */
    public static class Asset {
        public String url;
        public int width;
        public int height;
    }

    /** An ad shown next to a carousel ad: inside it, or on its own page before or after it. */
    public static class CompanionAd {
        public Ad companion_ad;
        public boolean isOutsideCarousel;
        /** -2 puts the companion's page before the carousel's page. */
        public int index;
    }

    /** A companion ad delivered with a full-page ad, shown on the page after it. */
    public static class DfpCompanionAd {
        public Ad ad;
    }
}
