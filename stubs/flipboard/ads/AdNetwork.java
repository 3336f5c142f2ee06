/*
 * Stand-in for the ad network and its SDK (the ad server and Google Mobile Ads' native custom-template
 * ads are not part of this build). It answers a request with plain house ads made from the request:
 * for each ad kind that the requesting section runs (CAMPAIGNS), one ad promoting that section.
 */
package flipboard.ads;

import flipboard.model.Ad;
import flipboard.model.FeedSection;
import flipboard.model.FeedItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public final class AdNetwork {
    /** The ad kinds each section of the stand-in data runs, in the order they are served. */
    static final Map<String, List<String>> CAMPAIGNS = Map.of("sponsored", List.of("native", "collection", "mraid", "fullpage"),
            "partner_stories", List.of("storyboard"));

    /** The asset names that custom-template ads reported clicks on, in order. */
    public static final List<String> clicks = Collections.synchronizedList(new ArrayList<>());

    private AdNetwork() {
    }

    /** The house ads for a page of width x height in the section. */
    public static List<Ad> request(String sectionId, int width, int height) {
        List<Ad> ads = new ArrayList<>();
        for (String kind : CAMPAIGNS.getOrDefault(sectionId, List.of())) {
            Ad ad = new Ad();
            ad.ad_id = sectionId + "-" + kind;
            ad.ad_type = kind.equals("fullpage") ? "full_page" : "native";
            ad.position = ads.size() + 1;
            ad.min_items_before_shown = 1;
            ad.min_pages_before_shown = 1;
            ad.item = item(kind.equals("mraid") ? "mraid" : "ad", ad, "House ad: " + kind);
            if (kind.equals("collection")) {
                // A custom-template ad that reports its clicks, with a companion page after its own.
                ad.item.dfpNativeCustomTemplateAd = clicks::add;
                ad.dfp_companion_ad = new Ad.DfpCompanionAd();
                ad.dfp_companion_ad.ad = new Ad();
                ad.dfp_companion_ad.ad.ad_id = ad.ad_id + "-companion";
                ad.dfp_companion_ad.ad.ad_type = ad.ad_type;
                ad.dfp_companion_ad.ad.position = ad.position;
                ad.dfp_companion_ad.ad.item = item("post", ad.dfp_companion_ad.ad, "House ad: companion");
            } else if (kind.equals("storyboard")) {
                // A sponsored storyboard: a custom-template ad promoting a storyboard section, reporting its clicks.
                ad.item = item("section", ad, "House ad: storyboard");
                ad.item.section = new FeedSection();
                ad.item.section.remoteid = "notes_package";
                ad.item.section.feedType = "storyboard";
                ad.item.section.title = "Coast Notes";
                // This ad records clicks in the same way, only adding the asset name to clicks and
                // sending nothing to an ad server.
                ad.item.dfpNativeCustomTemplateAd = clicks::add;
            } else if (kind.equals("mraid")) {
                ad.item.flintAd = null; // a web-view ad: its item is shown by its own view, not as a native ad
            } else if (kind.equals("fullpage")) {
                Ad.Asset asset = new Ad.Asset();
                asset.width = width;
                asset.height = height;
                ad.assets = List.of(asset);
                ad.brand_safety_keywords = List.of("casino");
                ad.min_pages_before_shown = 3;
            }
            ads.add(ad);
        }
        return ads;
    }

    private static FeedItem item(String type, Ad ad, String title) {
        FeedItem item = new FeedItem(type);
        item.id = ad.ad_id + "-" + title.length();
        item.title = title;
        item.flintAd = ad;
        return item;
    }
}
