/*
 * Holds a section's identity and server details, its fetched items and paging state, and the buses
 * that report on it. The fetcher fills the package-private fetch fields and calls addItem,
 * clearItems and applyServerInfo; screens read through getters that lock the item list or copy it.
 * persist writes the items and paging state to a per-section JSON file. prepareForRestore reads
 * them back, and preferCache then decides whether they are shown without a new fetch.
 * Contributors, metrics and the pinned item are side data, and each is updated on its own.
 */
package flipboard.service;

import android.view.View;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import flipboard.model.AdMetricValues;
import flipboard.model.FeedItem;
import flipboard.model.FeedSectionLink;
import flipboard.model.Image;
import flipboard.model.Metric;
import flipboard.model.SidebarGroup;
import flipboard.model.TocSection;
import flipboard.model.flapresponse.ContributorsResponse;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.subjects.BehaviorSubject;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * One feed of the app (the home cover, a topic, a magazine, a board, a profile): what it is, the items
 * fetched for it so far, where its next page starts, and the event buses that report its fetches.
 * Fetching itself is done by {@link SectionFetcher}.
 */
public class Section {
    /** How long fetched items count as fresh enough to be shown without asking the server again. */
    static final long CACHE_TTL_MS = 10 * 60 * 1000L;

    // ---------------------------------------------------------------------------------------------
    // Events

    /** What happens while the section's feed is fetched, posted on the section's {@link #eventBus}. */
    public abstract static class Event {
        /** The section the event is about: set on {@link Updated}, null on the fetch events. */
        public Section getSection() {
            return null;
        }

        /** A fetch was asked for while another one was running; it starts when that one ends. */
        public static final class FetchQueued extends Event {
        }

        public static final class FetchStarted extends Event {
            public final boolean isLoadMore;

            public FetchStarted(boolean isLoadMore) {
                this.isLoadMore = isLoadMore;
            }
        }

        /** Part of a page has arrived. */
        public static final class FetchProgress extends Event {
        }

        public static final class ItemAdded extends Event {
            public final FeedItem item;

            public ItemAdded(FeedItem item) {
                this.item = item;
            }
        }

        public static final class FetchFailed extends Event {
            public final Throwable error;

            public FetchFailed(Throwable error) {
                this.error = error;
            }
        }

        public static final class FetchFinished extends Event {
            public final boolean isLoadMore;

            public FetchFinished(boolean isLoadMore) {
                this.isLoadMore = isLoadMore;
            }
        }

        /** What the server said about the page just fetched: its next page key and its size. */
        public static final class PageInfo extends Event {
            public final SectionPageInfo info;

            public PageInfo(SectionPageInfo info) {
                this.info = info;
            }
        }

        /** The section's own data (its title, contributors, ...) changed; posted on {@link Section.eventBus}. */
        public static final class Updated extends Event {
            public final Section section;

            public Updated(Section section) {
                this.section = section;
            }

            @Override
            public Section getSection() {
                return section;
            }
        }
    }

    /** Requests about the section's items, posted on {@link #itemEventBus}. */
    public abstract static class ItemEvent {
        /** A fetch of the section was triggered: the pages on screen are about to change. */
        public static final class FetchTriggered extends ItemEvent {
        }
    }

    /** Events about any section, posted on {@link #globalEventBus}. */
    public abstract static class GlobalEvent {
        public final Section section;

        GlobalEvent(Section section) {
            this.section = section;
        }

        /** A refresh brought the section new content. */
        public static final class Changed extends GlobalEvent {
            public Changed(Section section) {
                super(section);
            }
        }
    }

    /**
     * One static bus shared by every section. applyServerInfo and refreshContributors post Updated
     * here, not on the per-instance eventBus, so a listener gets every section's updates and must
     * tell them apart by getSection().
     */
    private static final EventBus<Event> UPDATES = new EventBus<>();

    /** Every section's {@link Event.Updated} events: {@code Section.eventBus.events()}. */
    public static final class eventBus {
        /**
         * The class only groups the static events() accessor and is never instantiated.
         */
        private eventBus() {
        }

        public static Observable<Event> events() {
            return UPDATES.events();
        }
    }

    /**
     * Static, so Changed events from every section reach a single stream, and each event names its
     * section.
     */
    public static final EventBus<GlobalEvent> globalEventBus = new EventBus<>();

    /** This section's fetch events. */
    public final EventBus<Event> eventBus = new EventBus<>();
    /**
     * Per section, and carries FetchTriggered requests only.
     */
    public final EventBus<ItemEvent> itemEventBus = new EventBus<>();

    // ---------------------------------------------------------------------------------------------
    // What the section is

    /** The section's details as the server gives them. */
    public static class Meta {
        public String magazineTarget;
        /** Why the section's items are shown, when an item has no reason of its own. */
        public flipboard.model.FeedItem.Reason reason;
        public boolean hidesItemDetails;
        public String boardId;
        public String ownerUid;
        public String authorUsername;
        public String authorDisplayName;
        public String rootTopic;
        public String description;
        public boolean numbered;
        public boolean dynamicFeed;
        public boolean fullBleed;
        public boolean isPrivate;
        public boolean magazineContributorsCanInviteOthers;
        public boolean magazineBellNotificationsEnabled;
        public boolean member;
        FeedSectionLink profileSectionLink;
        /** The section's side lists of links (the fast switcher lists them). */
        List<SidebarGroup> sidebarGroups;
        /** A topic's subtopics (its header bar and fast switcher list them). */
        public List<FeedSectionLink> subsections;

        public boolean isMember() {
            return member;
        }

        public FeedSectionLink getProfileSectionLink() {
            return profileSectionLink;
        }

        public String getAuthorUsername() {
            return authorUsername;
        }
    }

    /** How the section's pages are laid out. */
    public final class LayoutOptions {
        public boolean getNumbered() {
            return meta.numbered;
        }
    }

    private final String remoteId;
    private String title;
    private String feedType;
    private String service;
    private String imageUrl;
    /**
     * Never replaced: applyServerInfo copies into it field by field, so a Meta taken from getMeta
     * stays current.
     */
    private final Meta meta = new Meta();
    private final LayoutOptions layoutOptions = new LayoutOptions();
    /**
     * Mirrors the id, title, type and board details in TocSection form; the constructors and
     * applyServerInfo keep it in step.
     */
    private final TocSection tocSection = new TocSection();
    /**
     * Starts empty rather than null, and applyServerInfo only ever assigns a non-null list, so
     * Observable.just in getSidebarGroups never receives null.
     */
    private List<SidebarGroup> sidebarGroups = Collections.emptyList();
    private final Map<String, Metric> metrics = new HashMap<>();
    /**
     * Null until refreshContributors answers. It is replaced by a new list rather than changed in
     * place, so a list already returned by getContributors is not altered afterwards.
     */
    private List<ContributorsResponse.Contributor> contributors;
    private AdMetricValues metricValues;
    /**
     * BehaviorSubject cannot hold null, so "no pinned item" is the empty string. A new subscriber
     * gets the current id at once.
     */
    private final BehaviorSubject<String> pinnedItemId = BehaviorSubject.createDefault("");

    // ---------------------------------------------------------------------------------------------
    // Fetch state, written by SectionFetcher

    private final List<FeedItem> items = new ArrayList<>();
    /**
     * Paging state, read by the is/has/can methods and written to the file together with the items
     * by persist.
     */
    String nextPageKey;
    boolean endOfFeed;
    boolean fetching;
    boolean refreshing;
    boolean tapToReload;
    boolean refreshQueued;
    /**
     * Epoch milliseconds, compared against System.currentTimeMillis() in preferCache.
     */
    long lastFetchTime;
    /** Set while the items are those read back by {@link #prepareForRestore()}. */
    boolean restoredFromFile;

    public Section(String remoteId, String title, String feedType) {
        this.remoteId = remoteId;
        this.title = title;
        this.feedType = feedType;
        tocSection.setRemoteid(remoteId);
        tocSection.setTitle(title);
        tocSection.setFeedType(feedType);
    }

    /** The section of a listed board or magazine, with the list entry's details. */
    /** The profile of the user's own account. */
    public Section(Account account) {
        // Builds the same remote id as authorSectionId, using the signed-in user's uid, so
        // FlipboardManager must already have a user. ownerUid stays unset until applyServerInfo,
        // so isAuthor is false for this section before then.
        this("flipboard/user/" + FlipboardManager.instance.getUser().uid, account.name, "profile");
    }

    /**
     * Copies the table-of-contents entry into both tocSection and meta. meta.rootTopic keeps only
     * the root topic's remote id, or null when there is none.
     */
    public Section(TocSection toc) {
        this(toc.getRemoteid(), toc.getTitle(), toc.getFeedType());
        service = toc.getService();
        tocSection.setDescription(toc.getDescription());
        tocSection.setService(toc.getService());
        tocSection.setImage(toc.getImage());
        tocSection.setBoardId(toc.getBoardId());
        tocSection.setVersion(toc.getVersion());
        tocSection.setSubsections(toc.getSubsections());
        tocSection.setRootTopic(toc.getRootTopic());
        meta.boardId = toc.getBoardId();
        meta.description = toc.getDescription();
        meta.rootTopic = toc.getRootTopic() != null ? toc.getRootTopic().remoteid : null;
    }

    /**
     * Compares the ids after normalize, so "auth/x/" and "x" match. A null on either side is never
     * a match, not even null against null.
     */
    public static boolean isSameRemoteId(String a, String b) {
        return a != null && b != null && normalize(a).equals(normalize(b));
    }

    /**
     * Strips at most one leading "auth/" and one trailing slash: "auth/auth/x//" becomes
     * "auth/x/".
     */
    private static String normalize(String remoteId) {
        String id = remoteId.startsWith("auth/") ? remoteId.substring("auth/".length()) : remoteId;
        return id.endsWith("/") ? id.substring(0, id.length() - 1) : id;
    }

    /**
     * getSectionId, getRemoteId, getRemoteid and getFeedId all return the same remote id.
     */
    public String getSectionId() {
        return remoteId;
    }

    public String getRemoteId() {
        return remoteId;
    }

    public String getRemoteid() {
        return remoteId;
    }

    public String getFeedId() {
        return remoteId;
    }

    public String getTitle() {
        return title;
    }

    public String getFeedType() {
        return feedType;
    }

    public String getService() {
        return service;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getShareUrl() {
        return "https://flipboard.com/section/" + remoteId;
    }

    public String getBoardId() {
        return meta.boardId;
    }

    public String getAuthorDisplayName() {
        return meta.authorDisplayName;
    }

    public Meta getMeta() {
        return meta;
    }

    public LayoutOptions getLayoutOptions() {
        return layoutOptions;
    }

    public TocSection getTocSection() {
        return tocSection;
    }

    public Image getImage() {
        return tocSection.getImage();
    }

    /** The section's first item: what stands for it in previews and on its cover. */
    public FeedItem getPreviewItem() {
        // Every read and write of items holds its lock. This returns null while nothing has been
        // fetched or restored, and getCoverItem and getSocialItem return the same item.
        synchronized (items) {
            return items.isEmpty() ? null : items.get(0);
        }
    }

    public FeedItem getCoverItem() {
        return getPreviewItem();
    }

    public FeedItem getSocialItem() {
        return getPreviewItem();
    }

    public List<ContributorsResponse.Contributor> getContributors() {
        return contributors;
    }

    /** The values that go into usage events about this section. */
    public Map<String, Object> getUsageData() {
        // LinkedHashMap keeps insertion order: section_id, then type, then magazine_id, which is
        // added only when the section has a magazine target.
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("section_id", remoteId);
        data.put("type", feedType);
        if (meta.magazineTarget != null) {
            data.put("magazine_id", meta.magazineTarget);
        }
        return data;
    }

    public Section getUsageSection() {
        return this;
    }

    /**
     * A null title or feed type keeps the current value, but every copied meta field is
     * overwritten even when the server sent null or false. Sidebar groups are replaced only when
     * the server sent some. Updated is posted on the shared bus after all fields are set, so
     * listeners see the finished state.
     */
    void applyServerInfo(String title, String feedType, Meta from) {
        if (title != null) {
            this.title = title;
            tocSection.setTitle(title);
        }
        if (feedType != null) {
            this.feedType = feedType;
            tocSection.setFeedType(feedType);
        }
        tocSection.setBoardId(from.boardId);
        tocSection.setDescription(from.description);
        meta.magazineTarget = from.magazineTarget;
        meta.reason = from.reason;
        meta.hidesItemDetails = from.hidesItemDetails;
        meta.boardId = from.boardId;
        meta.ownerUid = from.ownerUid;
        meta.authorUsername = from.authorUsername;
        meta.authorDisplayName = from.authorDisplayName;
        meta.rootTopic = from.rootTopic;
        meta.description = from.description;
        meta.numbered = from.numbered;
        meta.dynamicFeed = from.dynamicFeed;
        meta.fullBleed = from.fullBleed;
        meta.isPrivate = from.isPrivate;
        meta.magazineContributorsCanInviteOthers = from.magazineContributorsCanInviteOthers;
        meta.member = from.member;
        meta.profileSectionLink = from.profileSectionLink;
        meta.subsections = from.subsections;
        if (from.sidebarGroups != null) {
            sidebarGroups = from.sidebarGroups;
        }
        UPDATES.post(new Event.Updated(this));
    }

    void setService(String service, String imageUrl) {
        this.service = service;
        this.imageUrl = imageUrl;
    }

    // ---------------------------------------------------------------------------------------------
    // Kinds

    private boolean isFeedType(String type) {
        // Calling equals on the argument means a null feedType gives false instead of throwing.
        return type.equals(feedType);
    }

    public boolean isTopic() {
        return isFeedType("topic");
    }

    public boolean isMagazine() {
        return isFeedType("magazine");
    }

    public boolean isBoard() {
        return isFeedType("board");
    }

    public boolean isProfile() {
        return isFeedType("profile");
    }

    public boolean isTopicPackage() {
        return isFeedType("topicPackage");
    }

    public boolean isSmartMagazine() {
        return isFeedType("smartMagazine");
    }

    public boolean isCommunityGroup() {
        return isFeedType("community");
    }

    public boolean isCommunity() {
        return isCommunityGroup();
    }

    public boolean isGroup() {
        // Community sections count as groups as well.
        return isFeedType("group") || isCommunityGroup();
    }

    public boolean isSpecialPage() {
        return isFeedType("special");
    }

    /** A stand-in shown before the real section is known. */
    public boolean isPlaceholder() {
        // A section with no feed type counts as a placeholder, so isFollowable is false for it.
        return feedType == null || isFeedType("placeholder");
    }

    /** Content made by users: their magazines and profiles. */
    public boolean isUserSection() {
        return isMagazine() || isProfile();
    }

    public boolean isUserProfile() {
        // True for a profile whose meta.ownerUid equals the current user's uid, and false until
        // the owner is known.
        return isProfile() && isAuthor(FlipboardManager.instance.getUser());
    }

    /** A topic the user has tuned with their own choices. */
    public boolean isPersonalized() {
        // boardId may also come from the TocSection constructor, not only from the server.
        return isTopic() && meta.boardId != null;
    }

    public boolean isCustomizable() {
        return isBoard() || isTopic();
    }

    public boolean isEditable() {
        // Only the owner may edit here, whereas canBeEditedBy also lets a magazine's contributors
        // in.
        return (isBoard() || isMagazine()) && isAuthor(FlipboardManager.instance.getUser());
    }

    public boolean isFollowable() {
        // Placeholders, special pages and the "cover" type cannot be followed; every other type
        // can, subject to canFollow's owner check.
        return !isPlaceholder() && !isSpecialPage() && !isFeedType("cover");
    }

    public boolean isPrivateMagazine() {
        return isMagazine() && meta.isPrivate;
    }

    public boolean isPublic() {
        return !meta.isPrivate;
    }

    /** A private section: its social counts are not shown and its items can't be flipped or commented on. */
    public boolean isRestricted() {
        return meta.isPrivate;
    }

    public boolean hidesSocialCounts() {
        return isRestricted();
    }

    /** Item details (reason lines, report titles) are left out of the section's menus. */
    public boolean getHidesItemDetails() {
        return meta.hidesItemDetails;
    }

    /** Topics, boards and the home feed take "show less" choices; user-made sections only mutes. */
    public boolean getSupportsLessLikeThis() {
        return !isUserSection();
    }

    /** The section's owner, and a contributor of a magazine, may edit its items. */
    public boolean canBeEditedBy(CurrentUser user) {
        // && binds tighter than ||: the owner, or a contributor to the target when this is a
        // magazine with a known target. A contributor to a board gets false.
        return isAuthor(user) || isMagazine() && meta.magazineTarget != null && user.isContributor(meta.magazineTarget);
    }

    /** The remote id of a user's profile section. */
    public static String authorSectionId(String userId) {
        // Uses the same prefix as the Section(Account) constructor, so the two ids match.
        return "flipboard/user/" + userId;
    }

    public boolean isSubscribed() {
        return isFollowing();
    }

    public AdMetricValues getAdMetricValues() {
        return metricValues;
    }

    public boolean isAuthor(User user) {
        // False when either uid is missing, so a section with no owner uid matches no user.
        return user != null && user.uid != null && user.uid.equals(meta.ownerUid);
    }

    public boolean isOwnedBy(User user) {
        return isAuthor(user);
    }

    public boolean matches(Section other) {
        return other != null && isSameRemoteId(remoteId, other.remoteId);
    }

    public boolean isFollowing() {
        return FlipboardManager.instance.getUser().isFollowing(this);
    }

    public boolean canFollow() {
        return canFollow(FlipboardManager.instance.getUser());
    }

    public boolean canFollow(User user) {
        // Owners cannot follow their own section: a user's own magazine gives false even though
        // magazines are followable.
        return isFollowable() && !isAuthor(user);
    }

    public boolean canBeFollowedBy(User user) {
        return canFollow(user);
    }

    public boolean canCreateFlip(CurrentUser user) {
        // Applies the same owner-or-contributor rule as canBeEditedBy, limited to magazines.
        return isMagazine() && (isAuthor(user) || (meta.magazineTarget != null && user.isContributor(meta.magazineTarget)));
    }

    // ---------------------------------------------------------------------------------------------
    // Layout

    public boolean hasLargeHeader() {
        return isMagazine() || isProfile();
    }

    public boolean hasSmallHeader() {
        // Magazines and profiles get the large header, special pages get neither, and every other
        // section gets the small one.
        return !hasLargeHeader() && !isSpecialPage();
    }

    public boolean hasFullBleed() {
        return meta.fullBleed;
    }

    // ---------------------------------------------------------------------------------------------
    // Items

    public List<FeedItem> getItems() {
        synchronized (items) {
            // Returns a copy made under the lock, so callers can iterate it while the fetcher adds
            // items.
            return new ArrayList<>(items);
        }
    }

    void addItem(FeedItem item) {
        synchronized (items) {
            items.add(item);
        }
    }

    void clearItems() {
        synchronized (items) {
            items.clear();
        }
    }

    public FeedItem findItemById(String id) {
        synchronized (items) {
            for (FeedItem item : items) {
                // A null id matches nothing. When ids repeat, the first item in fetch order wins.
                if (id != null && id.equals(item.id)) {
                    return item;
                }
            }
        }
        return null;
    }

    /** Items of muted sources are not shown. */
    public boolean isItemHidden(FeedItem item) {
        return FlipboardManager.instance.getUser().isMuted(item, false);
    }

    /** No item sits in a section's header: the section cover gets a page of its own (SectionCover). */
    public boolean isHeaderItem(FeedItem item) {
        return false;
    }

    public boolean isEmpty() {
        synchronized (items) {
            // Empty only after the feed has ended with no items and no fetch is running; a section
            // not fetched yet is not empty.
            return endOfFeed && !fetching && items.isEmpty();
        }
    }

    public boolean isEndOfFeed() {
        return endOfFeed;
    }

    public boolean isFetching() {
        return fetching;
    }

    public boolean isRefreshing() {
        return refreshing;
    }

    public boolean hasMore() {
        return !endOfFeed;
    }

    public boolean canFetchMore() {
        // A running fetch, the end of the feed, or a failure that waits for a tap each stop a
        // further page from being requested.
        return !endOfFeed && !fetching && !tapToReload;
    }

    /** After a failed fetch the feed goes on only when the user asks for it. */
    public boolean needsTapToReload() {
        return tapToReload;
    }

    /**
     * Items read back from the saved file (a restart of the app) are shown as they are while they
     * are recent, without a new fetch; items still in memory need no replay.
     */
    public boolean preferCache() {
        synchronized (items) {
            // With a TTL of 600,000 ms, items restored with a lastFetchTime 9 minutes ago give
            // true and 11 minutes ago give false. Items fetched in this run leave restoredFromFile
            // unset and always give false.
            return restoredFromFile && !items.isEmpty() && System.currentTimeMillis() - lastFetchTime < CACHE_TTL_MS;
        }
    }

    /** The events of what is already fetched, for a new listener that missed them. */
    public Observable<Event> replayEvents() {
        synchronized (items) {
            // Before the first page, and with the feed not ended, there is nothing to replay.
            // Otherwise a single FetchFinished that is not a load-more tells the new listener to
            // read getItems.
            if (items.isEmpty() && !endOfFeed) {
                return Observable.empty();
            }
        }
        return Observable.just(new Event.FetchFinished(false));
    }

    // ---------------------------------------------------------------------------------------------
    // Saved items, so a recreated screen shows what it showed before

    private static final Gson GSON = new Gson();

    /**
     * A Gson snapshot whose fields map by name to JSON keys, so renaming a field makes existing
     * files read back that value as its default.
     */
    private static class Saved {
        List<FeedItem> items;
        String nextPageKey;
        boolean endOfFeed;
        long lastFetchTime;
    }

    private File savedFile() {
        // One file per section under files/sections, named by the remote id's hashCode in hex. A
        // hash of 255 gives "ff.json", and negative hashes give eight hex digits.
        File dir = new File(SharedPreferencesProvider.context.getFilesDir(), "sections");
        return new File(dir, Integer.toHexString(remoteId.hashCode()) + ".json");
    }

    /** Writes the fetched items to the app's files. */
    public void persist() {
        Saved saved = new Saved();
        // The items are copied under the lock, while the paging fields are read directly.
        saved.items = getItems();
        saved.nextPageKey = nextPageKey;
        saved.endOfFeed = endOfFeed;
        saved.lastFetchTime = lastFetchTime;
        File file = savedFile();
        // Creates the sections directory on the first save. If that fails, FileWriter throws
        // IOException and the catch below handles it.
        file.getParentFile().mkdirs();
        try (Writer writer = new FileWriter(file)) {
            GSON.toJson(saved, writer);
        } catch (IOException e) {
            // Deletes the file so a half-written JSON is not read back later.
            file.delete();
        }
    }

    /** Before saved pages are shown again: brings back the saved items when this section has none. */
    public void prepareForRestore() {
        synchronized (items) {
            // Items already in memory win, and the file is never merged into a non-empty list.
            if (!items.isEmpty()) {
                return;
            }
        }
        File file = savedFile();
        if (!file.exists()) {
            return;
        }
        try (Reader reader = new FileReader(file)) {
            // A file holding JSON null, or no items list, leaves the section untouched.
            Saved saved = GSON.fromJson(reader, new TypeToken<Saved>() { }.getType());
            if (saved != null && saved.items != null) {
                synchronized (items) {
                    items.addAll(saved.items);
                }
                nextPageKey = saved.nextPageKey;
                endOfFeed = saved.endOfFeed;
                lastFetchTime = saved.lastFetchTime;
                // Marks the items as restored so that preferCache may keep them.
                restoredFromFile = true;
            }
        } catch (IOException e) {
            // An unreadable file is deleted so that later restores do not try it again.
            file.delete();
        }
    }

    // ---------------------------------------------------------------------------------------------
    // Side data

    public Observable<List<SidebarGroup>> getSidebarGroups() {
        // Emits the current list once; later changes from applyServerInfo are not pushed to
        // earlier subscribers.
        return Observable.just(sidebarGroups);
    }

    public Observable<Opt<Metric>> getMetric(String type) {
        synchronized (metrics) {
            // A metric type with no entry gives null, which Opt carries because Observable.just
            // rejects null.
            return Observable.just(new Opt<>(metrics.get(type)));
        }
    }

    /** Loads who contributes to this magazine; posts {@link Event.Updated} when they are known. */
    public void refreshContributors() {
        // Only magazines have contributors. For other sections nothing is requested and no Updated
        // is posted.
        if (!isMagazine()) {
            return;
        }
        // Runs on the io scheduler. Errors are ignored, so contributors keep their previous value.
        FlipboardManager.instance.getFlapClient().getApi().getMagazineContributors(remoteId)
                .subscribeOn(io.reactivex.rxjava3.schedulers.Schedulers.io())
                .subscribe(response -> {
                    contributors = response.contributors;
                    UPDATES.post(new Event.Updated(this));
                }, error -> { });
    }

    /**
     * Asks the server to take {@code contributor} off the contributors of the magazine
     * {@code magazineTarget}; on success the contributor is dropped from {@link #getContributors()}.
     * The callback is told on a background thread.
     */
    public void removeContributor(String magazineTarget, ContributorsResponse.Contributor contributor,
                                  FlapService.ResultCallback<Map<String, Object>> callback) {
        FlipboardManager.instance.getFlapClient().getContributorApi().removeContributor(magazineTarget, contributor.userid)
                .subscribeOn(io.reactivex.rxjava3.schedulers.Schedulers.io())
                .subscribe(result -> {
                    // Only a Boolean true counts as success; a missing key, or the string "true",
                    // goes to onFailure.
                    if (Boolean.TRUE.equals(result.get("success"))) {
                        // Copies the list before removing, so lists already handed out stay
                        // unchanged. remove relies on Contributor's equals. If contributors were
                        // never loaded, nothing is dropped but success is still reported.
                        List<ContributorsResponse.Contributor> current = contributors;
                        if (current != null) {
                            List<ContributorsResponse.Contributor> remaining = new ArrayList<>(current);
                            remaining.remove(contributor);
                            contributors = remaining;
                        }
                        callback.onSuccess(result);
                    } else {
                        // The callback receives null when the answer has no errormessage.
                        Object message = result.get("errormessage");
                        callback.onFailure(message != null ? message.toString() : null);
                    }
                }, error -> callback.onFailure(error.getMessage()));
    }

    /** The ad measurement values that came with the item this section was opened from. */
    public void addMetricValues(AdMetricValues metricValues) {
        this.metricValues = metricValues;
    }

    public void setPinnedItemId(String id) {
        pinnedItemId.onNext(id == null ? "" : id);
    }

    /** Whether the item is this section's pinned item, while the view stays attached. */
    public Observable<Boolean> observePinned(View view, String itemId) {
        // Emits whether the current pinned id equals itemId when subscribed, then only when that
        // answer changes. Pinning A and then B gives A's view true, then false. A null itemId
        // never matches, and the stream ends when the view detaches.
        return pinnedItemId.map(id -> id.equals(itemId)).distinctUntilChanged().takeUntil(detached(view));
    }

    public Observable<Boolean> observePinnedState(View view, String itemId) {
        return observePinned(view, itemId);
    }

    private static Observable<Object> detached(View view) {
        // Emits on each detach, but takeUntil ends on the first one. A view that is already
        // detached emits nothing until it is attached and detached again. Disposing the stream
        // removes the listener from the view.
        return Observable.create(emitter -> {
            View.OnAttachStateChangeListener listener = new View.OnAttachStateChangeListener() {
                @Override
                public void onViewAttachedToWindow(View v) {
                }

                @Override
                public void onViewDetachedFromWindow(View v) {
                    emitter.onNext(v);
                }
            };
            view.addOnAttachStateChangeListener(listener);
            emitter.setCancellable(() -> view.removeOnAttachStateChangeListener(listener));
        });
    }

    @Override
    public String toString() {
        return "Section(" + remoteId + ", " + title + ")";
    }
}
