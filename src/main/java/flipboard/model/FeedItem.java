/*
 * Decodes a feed item from the server and answers the questions the UI asks of it. Its kind comes
 * from null-safe string tests on type and groupType. The item that supplies its content and image
 * is found by following refersTo, and one method decides whether its image can fill a screen area.
 * It also owns the item's social state: commentary is created lazily, like changes adjust its
 * count, and every change is pushed to observers held in a copy-on-write list. Equality and
 * hashing use the id, falling back to identity when there is none.
 */
package flipboard.model;

import android.content.res.Resources;
import android.text.Html;
import android.util.DisplayMetrics;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import flipboard.gui.section.item.DiscoModStyle;
import flipboard.service.AdManager;
import flipboard.service.User;

/**
 * One item of a section's feed, as the server sends it (decoded by Gson). The item's kind is its
 * {@link #type}; groups (storyboards, discovery modules, recommendation carousels) carry their
 * children in {@link #items}. Transient fields are set by the app and never sent or copied.
 */
public class FeedItem {
    public String id;
    public String type;
    public String title;
    public String excerptText;
    public String plainText;
    public String sourceURL;
    public String sourceDomain;
    public String service;
    public String socialActivityId;
    public String sectionID;
    public String topicName;
    public String language;
    public String groupType;
    public String authorDisplayName;
    public String authorUsername;
    public String verifiedType;
    public String videoService;
    public String customizerVideoUrl;
    public String h264URL;
    public String mimeType;
    public String backgroundColor;
    public String description;
    public String subtitle;
    public long dateCreated;
    /** A comment's: the comment it replies to, and the sections it mentions. */
    public String parentId;
    public List<FeedSectionLink> sectionLinks;
    public int duration;
    public int imageCount;
    public int itemInsertIndex;
    public boolean preselected;
    public boolean pinned;
    public boolean canLike;
    public boolean canReply;
    public boolean canShareLink;
    public boolean fullBleed;
    public Image image;
    public Image authorImage;
    public Image coverImage;
    public FeedSection section;
    public FeedSectionLink authorSectionLink;
    public FeedItem refersTo;
    public FeedItem mainItem;
    public FeedItem captionItem;
    public FeedItem inlineH264VideoItem;
    public List<FeedItem> items;
    public List<FeedItem> referredByItems;
    public Ad flintAd;
    /** Texts and images laid over a full-page image item. */
    public List<OverlayCustomizations> overlayCustomizations;
    public String clickValue;
    public List<String> clickTrackingUrls;
    /** Why the item is in the feed: a text naming sections (topics, boards) that link to them. */
    public Reason reason;
    public List<FeedSectionLink> relatedTopics;
    public boolean paywall;
    /** The item's source domain may be muted. */
    public boolean canMute;
    public String userid;
    /** The section a flag of this item is filed against, when not the one it is shown in. */
    public String sectionIdToReportWhenFlagged;

    /**
     * Local like state, changed only through setLiked so that the count and the observers stay in
     * step.
     */
    private boolean liked;
    /**
     * Null until first read or set; getCommentary fills it in.
     */
    private CommentaryResult.Item<FeedItem> commentary;

    /** The group this item was taken from when its group was split up for a page. */
    public transient FeedItem parentGroup;
    /** The loaded ad (and its view) when this item is an ad. */
    public transient AdManager.AdHolder adHolder;
    /** How a discovery module is laid out; chosen when its view is created. */
    public transient DiscoModStyle discoModStyle;
    public transient Object dfpUnifiedNativeAd;
    public transient CustomTemplateAd dfpNativeCustomTemplateAd;
    /**
     * Copy-on-write, so notifyCommentaryChanged iterates over a snapshot and an observer that
     * removes itself in its callback causes no ConcurrentModificationException.
     */
    private final transient List<CommentaryChangedObserver> observers = new CopyOnWriteArrayList<>();

    /**
     * Gson uses this no-arg constructor, so field initialisers such as observers run for decoded
     * items.
     */
    public FeedItem() {
    }

    /**
     * Builds a synthetic item of the given type with every other field unset.
     */
    public FeedItem(String type) {
        this.type = type;
    }

    /** A reason text and the section links it names. */
    public static class Reason {
        public String text;
        public List<FeedSectionLink> sectionLinks;
    }

    public List<FeedSectionLink> getRelatedTopics() {
        // A fresh empty list is returned each time when none was sent, so additions to it are not
        // kept.
        return relatedTopics != null ? relatedTopics : new ArrayList<>();
    }

    /** Told whenever the item's likes, comments or flips change. */
    public interface CommentaryChangedObserver {
        void onCommentaryChanged(FeedItem item);
    }

    /** A native custom-template ad attached to the item; a click is reported by asset name. */
    public interface CustomTemplateAd {
        void performClick(String assetName);
    }

    public boolean isType(String type) {
        // A null argument never matches, and an item with a null type matches nothing.
        return type != null && type.equals(this.type);
    }

    public boolean isGroup() { return isType("group"); }
    /**
     * Groups are split further by groupType: a group with any other groupType is neither a
     * storyboard nor a discovery module.
     */
    public boolean isStoryBoard() { return isGroup() && "storyboard".equals(groupType); }
    public boolean isDiscoMod() { return isGroup() && "discoMod".equals(groupType); }
    public boolean isSectionCover() { return isType("sectionCover"); }
    public boolean isPost() { return isType("post"); }
    public boolean isVideo() { return isType("video"); }
    public boolean getPreselected() { return preselected; }
    public String getIdString() { return id; }
    public boolean isImage() { return isType("image"); }
    public boolean isAlbum() { return isType("album"); }
    public boolean isAudio() { return isType("audio"); }
    public boolean isStatus() { return isType("status"); }
    public boolean isSection() { return isType("section"); }
    public boolean isActivityItem() { return isType("activity"); }
    public boolean isPromotedAction() { return isType("promotedAction"); }
    public boolean isRoundUp() { return isType("roundup"); }
    public boolean isRateMe() { return isType("synthetic-rate-me"); }
    public boolean isVideoAd() { return isType("videoAd"); }
    public boolean isMraidAd() { return isType("mraid"); }
    public boolean isMraidAdx() { return isType("mraidAdx"); }
    /**
     * Only an mraid item, not an mraidAdx one, can be full-bleed.
     */
    public boolean isMraidFullBleed() { return isMraidAd() && fullBleed; }
    public boolean isAdWithWebView() { return isMraidAd() || isMraidAdx(); }
    /**
     * True only for items carrying a flint ad whose type is native.
     */
    public boolean isNativeAd() { return flintAd != null && flintAd.isNative(); }
    public boolean isDfpCustomTemplateAd() { return dfpNativeCustomTemplateAd != null; }
    /** An image item of several pages (its pages are its items). */
    public boolean isMultiPage() { return isImage() && items != null && items.size() > 1; }
    public boolean isFromTwitter() { return "twitter".equals(service); }

    /** A section link item pointing at a storyboard (package). */
    public boolean isStoryboardSection() {
        return isSection() && section != null && "storyboard".equals(section.feedType);
    }

    /** A storyboard section paid for by an advertiser. */
    public boolean isSponsoredStoryboard() {
        // Either ad source counts, so a storyboard with a custom template ad and no flint ad is
        // sponsored too.
        return isStoryboardSection() && (flintAd != null || dfpNativeCustomTemplateAd != null);
    }

    public boolean isLikeable() { return canLike; }

    public boolean isLiked() { return liked; }

    /** Marks the item liked or not, moves the like count with it and tells the observers. */
    public void setLiked(boolean liked) {
        // Setting the current value is a no-op: the count does not change and no observer is told.
        if (this.liked == liked) return;
        this.liked = liked;
        CommentaryResult.Item<FeedItem> counts = getCommentary();
        // Clamped at zero: unliking with a count of 0 leaves 0. From 4, liking gives 5 and
        // unliking gives 3.
        counts.likeCount = Math.max(0, counts.likeCount + (liked ? 1 : -1));
        notifyCommentaryChanged();
    }

    public boolean canShareUrl() { return sourceURL != null; }

    /** The name of the service whose config applies to this item's social actions. */
    public String socialServiceName() { return service; }

    /** True for a flipped item whose flipper (and caption) the action bar shows. */
    public boolean hasItemActionBarAttribution() {
        // Status items never get attribution; other items need both a referred item and an author
        // link.
        return !isStatus() && refersTo != null && authorSectionLink != null;
    }

    public boolean isRetweetText() {
        // Matches the retweet prefix, case-sensitively, and only on items from the twitter
        // service.
        return isFromTwitter() && plainText != null && plainText.startsWith("RT @");
    }

    public boolean isAuthor(User user) {
        // Compares the user's uid with the author link's userID; any missing piece gives false.
        return user != null && user.uid != null && authorSectionLink != null && user.uid.equals(authorSectionLink.userID);
    }

    public boolean hasSameSourceUrl(FeedItem other) {
        // Two items without URLs are not treated as the same source.
        return other != null && sourceURL != null && sourceURL.equals(other.sourceURL);
    }

    public String getStrippedTitle() { return strip(title); }

    public String getStrippedExcerptText() { return strip(excerptText); }

    private static String strip(String html) {
        if (html == null) return null;
        // Html.fromHtml drops tags and decodes entities before trimming, so "<b> </b>" becomes
        // empty and is returned as null.
        String text = Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY).toString().trim();
        return text.isEmpty() ? null : text;
    }

    /** The item whose content this one shows: the referred item of an activity, else itself. */
    public FeedItem getPrimaryItem() {
        // An activity without a referred item falls back to itself.
        return isActivityItem() && refersTo != null ? refersTo : this;
    }

    /** The item this one was flipped from, following the chain to its start; itself if none. */
    public FeedItem findOriginal() {
        FeedItem original = this;
        // Stops at a null link or at an item that refers to itself.
        while (original.refersTo != null && original.refersTo != original) {
            original = original.refersTo;
        }
        return original;
    }

    public Image getAvailableImage() {
        // Looks at the item's own image first, then recursively at the referred item's, so a flip
        // of a flip still finds the first image along the chain.
        if (image != null) return image;
        if (refersTo != null) return refersTo.getAvailableImage();
        return null;
    }

    public String getImageAttribution() {
        Image available = getAvailableImage();
        return available != null ? available.getAttribution() : null;
    }

    /** Up to max images with known sizes: the children's of an album or group, else the item's own. */
    public List<Image> getCroppableImages(int max) {
        List<Image> result = new ArrayList<>();
        // When the item has children, only their images count, even when the list is empty; the
        // item's own image is used only when items is null.
        if (items != null) {
            for (FeedItem child : items) {
                Image childImage = child.getAvailableImage();
                if (childImage != null) result.add(childImage);
            }
        } else if (getAvailableImage() != null) {
            result.add(getAvailableImage());
        }
        List<Image> croppable = new ArrayList<>();
        for (Image candidate : result) {
            if (croppable.size() >= max) break;
            // Images of unknown size are dropped. For example, max 2 over children sized 0x0,
            // 800x600, 400x300 and 100x100 keeps 800x600 and 400x300.
            if (candidate.getOriginal_width() > 0 && candidate.getOriginal_height() > 0) croppable.add(candidate);
        }
        return croppable;
    }

    /**
     * Whether the item's image can fill an area of the screen (given as fractions of its width and
     * height) without visible loss: its proportions are within 1.5x of the area's and it is at
     * least half as wide as the area in pixels.
     */
    public boolean canShowFullBleedImage(float areaWidth, float areaHeight) {
        Image available = getAvailableImage();
        // An unknown image size or a zero-height area rules the fill out before any division.
        if (available == null || available.getOriginal_width() <= 0 || available.getOriginal_height() <= 0 || areaHeight <= 0) {
            return false;
        }
        DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
        float areaPixelsWide = areaWidth * metrics.widthPixels;
        // Both fractions are scaled by the whole display's pixels from Resources.getSystem(), not
        // by the view's own size.
        float areaAspect = areaPixelsWide / (areaHeight * metrics.heightPixels);
        float ratio = available.aspectRatio() / areaAspect;
        // Example on a 1080x1920 display, at full width and half height: the area is 1080x960,
        // aspect 1.125. A 1200x900 image qualifies (aspect 1.33, ratio 1.19, and 1200 >= 540); a
        // 1600x900 image does not (ratio 1.58).
        return ratio >= 1 / 1.5f && ratio <= 1.5f && available.getOriginal_width() >= areaPixelsWide / 2;
    }

    /** The link to the section a "section" item points at. */
    public FeedSectionLink getDetailSectionLink() {
        if (section == null) return null;
        // Builds a new link on each call. The title falls back to the item's title, and the
        // service comes from the item, not the section.
        FeedSectionLink link = new FeedSectionLink();
        link.remoteid = section.remoteid;
        link.feedType = section.feedType;
        link.title = section.title != null ? section.title : title;
        link.description = section.description;
        link.service = service;
        // The section's tile image, not its image field, becomes the link image.
        link.image = section.tileImage;
        return link;
    }

    /** The item's likes, comments and flips; never null. */
    public CommentaryResult.Item<FeedItem> getCommentary() {
        if (commentary == null) {
            commentary = new CommentaryResult.Item<>();
            // A created commentary takes socialActivityId as its id and starts with zero counts.
            // It is kept, so later reads and setLiked share it.
            commentary.id = socialActivityId;
        }
        return commentary;
    }

    public void setCommentary(CommentaryResult.Item<FeedItem> commentary) {
        // Replaces the counts wholesale and notifies, even when the same object is passed again.
        this.commentary = commentary;
        notifyCommentaryChanged();
    }

    public void addObserver(CommentaryChangedObserver observer) {
        // Adding an observer twice keeps one entry, so it is notified once per change.
        if (!observers.contains(observer)) observers.add(observer);
    }

    public void removeObserver(CommentaryChangedObserver observer) {
        observers.remove(observer);
    }

    public void notifyCommentaryChanged() {
        // Runs on the caller's thread, in registration order.
        for (CommentaryChangedObserver observer : observers) {
            observer.onCommentaryChanged(this);
        }
    }

    /** Items are the same item when their ids match; items without an id only equal themselves. */
    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof FeedItem)) return false;
        FeedItem that = (FeedItem) other;
        // With a null id only the identity check above can succeed, which matches hashCode's
        // identity fallback.
        return id != null && id.equals(that.id);
    }

    @Override
    public int hashCode() {
        return id != null ? id.hashCode() : System.identityHashCode(this);
    }

    @Override
    public String toString() {
        return "FeedItem{" + type + " " + id + " " + title + "}";
    }
}
