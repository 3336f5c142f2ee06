/*
 * Keeps the user's state in memory and mirrors it to the server. Followed sections, sections
 * merely seen, muted domains and authors, contributor magazines and accounts each live in their
 * own collection under their own lock. Changes to follows and mutes post on USER_EVENTS and call
 * saveState, which sends the whole state; loadState replaces it from the server. A subscription
 * made in the constructor turns item events into hidden or changed messages on eventBus.
 */
package flipboard.service;

import flipboard.model.FeedItem;
import flipboard.model.FeedSectionLink;
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import flipboard.model.MagazineListResult;
import flipboard.model.TocSection;
import flipboard.model.UserState;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The user of the app (what {@link FlipboardManager#getUser()} returns): the sections they follow,
 * their accounts, what they muted or blocked, and the buses that report changes to their items.
 */
public class CurrentUser extends User {
    /** What happened to an item because of the user: posted on {@link #itemEventBus}. */
    public static final class EventType {
        /**
         * The constructor is private and only these six instances exist, so events compare by
         * identity with ==, as the constructor's subscription does.
         */
        public static final EventType DISINTEREST = new EventType("DISINTEREST");
        public static final EventType OFF_TOPIC = new EventType("OFF_TOPIC");
        public static final EventType REPORT_PAYWALL = new EventType("REPORT_PAYWALL");
        public static final EventType FLAGGED_ITEM = new EventType("FLAGGED_ITEM");
        public static final EventType MUTED_ITEM = new EventType("MUTED_ITEM");
        public static final EventType UNMUTED_SOURCE = new EventType("UNMUTED_SOURCE");

        private final String name;

        private EventType(String name) {
            this.name = name;
        }

        @Override
        public String toString() {
            return name;
        }
    }

    /** The same event types under the name some callers use. */
    public static final class ItemEventType {
        /**
         * Each constant is the very same object as its EventType counterpart, so either name
         * compares equal with ==.
         */
        public static final EventType DISINTEREST = EventType.DISINTEREST;
        public static final EventType OFF_TOPIC = EventType.OFF_TOPIC;
        public static final EventType REPORT_PAYWALL = EventType.REPORT_PAYWALL;
        public static final EventType FLAGGED_ITEM = EventType.FLAGGED_ITEM;
        public static final EventType MUTED_ITEM = EventType.MUTED_ITEM;
        public static final EventType UNMUTED_SOURCE = EventType.UNMUTED_SOURCE;

        private ItemEventType() {
        }
    }

    /**
     * Pairs an event type with its item. A MUTED_ITEM event carries a bare item that holds only
     * sourceDomain.
     */
    public static final class ItemEvent {
        public final EventType type;
        public final FeedItem item;

        public ItemEvent(EventType type, FeedItem item) {
            this.type = type;
            this.item = item;
        }
    }

    /** An item was hidden by the user; posted on {@link #eventBus}. */
    public static final class ItemHiddenMessage {
        public final FeedItem item;

        public ItemHiddenMessage(FeedItem item) {
            this.item = item;
        }
    }

    /** An item the user acted on changed; posted on {@link #eventBus}. */
    public static final class ItemChangedMessage {
        public final FeedItem item;

        public ItemChangedMessage(FeedItem item) {
            this.item = item;
        }
    }

    /** Messages about the user's items: {@link ItemHiddenMessage}, {@link ItemChangedMessage}. */
    public final EventBus<Object> eventBus = new EventBus<>();
    /** Item events ({@link ItemEvent}); {@link #events} is the same bus. */
    public final EventBus<ItemEvent> itemEventBus = new EventBus<>();
    /**
     * This is an alias and not a second bus, so posting on either name reaches every subscriber.
     */
    public final EventBus<ItemEvent> events = itemEventBus;

    /**
     * Guarded by synchronizing on the list itself. Callers see it only through getSections, which
     * copies it under that lock.
     */
    private final List<Section> sections = new ArrayList<>();
    /** Sections seen but not followed, by remote id. */
    private final Map<String, Section> knownSections = new LinkedHashMap<>();
    /**
     * Domains whose items isMuted reports as muted. They are saved with the state and replaced as
     * a whole by loadState.
     */
    private final Set<String> mutedDomains = new HashSet<>();
    private final Set<String> blockedUserIds = new HashSet<>();
    /**
     * The targets from the last syncMagazines, cleared and refilled on each sync.
     */
    private final Set<String> contributorMagazineTargets = new HashSet<>();
    /**
     * Keyed by service name in insertion order; refreshAccount replaces the "flipboard" entry.
     */
    private final Map<String, Account> accounts = new LinkedHashMap<>();
    private boolean readOnly;
    /**
     * Volatile because syncMagazines assigns new lists from a background thread. This class
     * replaces a list rather than changing it.
     */
    private volatile List<TocSection> magazines = new ArrayList<>();
    private volatile List<TocSection> contributorMagazines = new ArrayList<>();

    public CurrentUser(String uid) {
        super(uid);
        // Every user starts with their home feed, the cover section the server fills for them.
        sections.add(new Section("home", null, "cover"));
        // An item the user flagged, marked off topic or not interesting is hidden from their feeds.
        itemEventBus.events().subscribe(event -> {
            if (event.type == EventType.DISINTEREST || event.type == EventType.OFF_TOPIC || event.type == EventType.FLAGGED_ITEM) {
                eventBus.post(new ItemHiddenMessage(event.item));
            }
            // An item marked not interesting or off topic gives way to its placeholder on the pages already built.
            if (event.type == EventType.DISINTEREST || event.type == EventType.OFF_TOPIC) {
                eventBus.post(new ItemChangedMessage(event.item));
            }
        });
        // An anonymous user gets no account at all. A signed-in one starts with an empty
        // "flipboard" account until refreshAccount fills it.
        if (!isAnonymous()) {
            accounts.put("flipboard", new Account("flipboard", null, null, null, new Account.UserService(null, false, null)));
        }
    }

    public boolean isAnonymous() {
        // isLoggedIn, isLoggedOut and the uid that saveState sends all come down to this test.
        return uid == null || "0".equals(uid);
    }

    public boolean isReadOnly() {
        return readOnly;
    }

    public Account getAccount(String service) {
        // Reads share the accounts lock with refreshAccount's write, so a reader gets either the
        // old account or the new one.
        synchronized (accounts) {
            return accounts.get(service);
        }
    }

    // ---------------------------------------------------------------------------------------------
    // Sections

    /** The sections the user follows, the home feed first. */
    public List<Section> getSections() {
        synchronized (sections) {
            // A copy taken under the lock and wrapped read-only, so callers can iterate while
            // follows change the list.
            return Collections.unmodifiableList(new ArrayList<>(sections));
        }
    }

    public Section getSectionById(String remoteId) {
        synchronized (sections) {
            for (Section section : sections) {
                if (Section.isSameRemoteId(section.getRemoteId(), remoteId)) {
                    return section;
                }
            }
        }
        return null;
    }

    public Section findSectionById(String remoteId) {
        return getSectionById(remoteId);
    }

    /** The followed section with this id, or the one already seen, or a new one. */
    public Section findOrCreateSection(String remoteId, String feedType, String title, String service, String imageUrl, boolean follow) {
        // The lookup goes through followed sections, then the seen-sections cache by the exact
        // remote id, then a new cached section. The type, title, service and image count only when
        // a new one is made.
        Section section = getSectionById(remoteId);
        if (section != null) {
            return section;
        }
        synchronized (knownSections) {
            section = knownSections.get(remoteId);
            if (section == null) {
                section = new Section(remoteId, title, feedType);
                section.setService(service, imageUrl);
                // Thanks to the cache, later calls with the same id share one Section object even
                // before it is followed.
                knownSections.put(remoteId, section);
            }
        }
        if (follow) {
            follow(section, true, false, null, null, null, remoteId, null);
        }
        return section;
    }

    public Section getOrCreateSection(String remoteId, String feedType, String title, String service, String imageUrl, boolean follow) {
        return findOrCreateSection(remoteId, feedType, title, service, imageUrl, follow);
    }

    /** Who the user is, for crash reports. */
    public String getUserInfo() {
        // The count includes the home section, so a new user reports sections=1.
        return "uid=" + uid + ", sections=" + getSections().size();
    }

    public boolean isFollowing(Section section) {
        // This compares by remote id, so a different Section object with the same id counts as
        // followed.
        return getSectionById(section.getRemoteId()) != null;
    }

    public boolean ownsSection(Section section) {
        return section.isAuthor(this);
    }

    /**
     * Follows the section. The other arguments say where the follow came from (for usage) and are
     * not needed here: flag, showToast, navFrom, ad metric values, origin, remote id, filter.
     */
    public void follow(Section section, boolean flag, boolean showToast, String navFrom, Object adMetrics, Object origin, String remoteId, Object filter) {
        synchronized (sections) {
            // getSectionById takes the same lock again, which Java's reentrant monitors allow.
            // Checking and adding under one hold keeps two concurrent follows from adding a
            // section twice.
            if (getSectionById(section.getRemoteId()) != null) {
                return;
            }
            sections.add(section);
        }
        // Posted after the lock is released, so listeners that read the sections see the new one
        // without waiting on the lock.
        USER_EVENTS.post(new SectionFollowEvent(section, true, navFrom));
        saveSections();
    }

    /** Stops following the section; the other arguments say where that came from (usage, ad metrics). */
    public void unfollowSection(Section section, boolean flag, String navFrom, String unfollowAdMetric, Object extra) {
        unfollow(section);
    }

    public void unfollow(Section section) {
        boolean removed;
        synchronized (sections) {
            // Section.matches decides which entries go, so every matching entry is removed, not
            // just the first. If nothing is removed, no event is posted and nothing is saved.
            removed = sections.removeIf(s -> s.matches(section));
        }
        if (removed) {
            USER_EVENTS.post(new SectionFollowEvent(section, false, null));
            saveSections();
        }
    }

    /** Tells the screens that the followed sections changed, and stores them. */
    private void saveSections() {
        // Screens hear FollowEvent first, and saveState then sends the whole state rather than
        // just the change.
        USER_EVENTS.post(new FollowEvent());
        saveState();
    }

    /** Stores the user's state on the server: the followed sections, the muted authors and domains. */
    private void saveState() {
        UserState state = new UserState();
        // Each followed section is reduced to its id, type, title, service and image URL; nothing
        // else about it is stored.
        for (Section followed : getSections()) {
            FeedSectionLink link = new FeedSectionLink();
            link.remoteid = followed.getRemoteId();
            link.feedType = followed.getFeedType();
            link.title = followed.getTitle();
            link.service = followed.getService();
            link.imageURL = followed.getImageUrl();
            state.sections.add(link);
        }
        // Each list is copied under its own lock, one at a time, so no two locks are ever held
        // together here.
        state.mutedAuthors = getMutedAuthors();
        synchronized (mutedDomains) {
            state.mutedDomains = new ArrayList<>(mutedDomains);
        }
        // putUserState declares its body deflate-compressed.
        java.io.ByteArrayOutputStream body = new java.io.ByteArrayOutputStream();
        // The form body "state=" plus the URL-encoded JSON goes through a deflater. Closing the
        // stream at the end of the try block finishes the compression before toByteArray reads it.
        try (java.util.zip.DeflaterOutputStream out = new java.util.zip.DeflaterOutputStream(body)) {
            out.write(("state=" + java.net.URLEncoder.encode(new com.google.gson.Gson().toJson(state), StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8));
        } catch (java.io.IOException e) {
            // Writing into memory raises no real I/O failure, so the checked exception is rethrown
            // unchecked.
            throw new IllegalStateException(e);
        }
        okhttp3.RequestBody request = okhttp3.RequestBody.create(okhttp3.MediaType.get("application/x-www-form-urlencoded"), body.toByteArray());
        // An anonymous user sends uid 0. Any other uid must parse as a long, or Long.parseLong
        // throws before the request starts. Success and failure are both dropped.
        FlipboardManager.instance.getFlapClient().getApi().putUserState(isAnonymous() ? 0 : Long.parseLong(uid), null, request)
                .subscribeOn(Schedulers.io())
                .subscribe(saved -> { }, error -> { });
    }

    /** Reads the user's state stored on the server (see {@link #saveState}) in the background, at the app's start. */
    public void loadState() {
        // Nothing changes unless the answer reports success. An error is dropped and the state
        // already in memory stays.
        FlipboardManager.instance.getFlapClient().getApi().getUserState(null)
                .subscribeOn(Schedulers.io())
                .filter(state -> state.success)
                .subscribe(state -> {
                    // Sections are resolved before the lock is taken, because findOrCreateSection
                    // locks the list itself. Cached sections are reused by id and not followed, so
                    // no follow event or save fires.
                    List<Section> followed = new ArrayList<>();
                    for (FeedSectionLink link : state.sections) {
                        followed.add(findOrCreateSection(link.remoteid, link.feedType, link.title, link.service, link.imageURL, false));
                    }
                    // The followed list is replaced as a whole, so the home section stays only if
                    // the server's list includes it.
                    synchronized (sections) {
                        sections.clear();
                        sections.addAll(followed);
                    }
                    synchronized (mutedAuthors) {
                        mutedAuthors.clear();
                        mutedAuthors.addAll(state.mutedAuthors);
                    }
                    synchronized (mutedDomains) {
                        mutedDomains.clear();
                        mutedDomains.addAll(state.mutedDomains);
                    }
                    // A single FollowEvent covers the whole reload; no per-section follow events
                    // are posted.
                    USER_EVENTS.post(new FollowEvent());
                }, error -> { });
    }

    /** Follows the section when it is not followed yet, otherwise stops following it. */
    public void toggleFollow(Section section, boolean showToast, String navFrom, Object adMetrics, Object origin) {
        // The check and the change are separate steps, but follow checks again under the lock.
        if (isFollowing(section)) {
            unfollow(section);
        } else {
            follow(section, true, showToast, navFrom, adMetrics, origin, section.getRemoteId(), null);
        }
    }

    // ---------------------------------------------------------------------------------------------
    // Magazines

    /** The user's own magazine with this target, or null. */
    public Magazine findMagazine(String magazineTarget) {
        if (magazineTarget == null) {
            return null;
        }
        for (Section section : getSections()) {
            // A followed magazine counts only if the user authored it. One the user merely follows
            // falls through to the lookups below.
            if (section.isMagazine() && magazineTarget.equals(section.getMeta().magazineTarget) && section.isAuthor(this)) {
                return new Magazine(section);
            }
        }
        // Also by section id ("auth/..." or not): a magazine the user made or contributes to, once seen.
        Section seen = getSectionById(magazineTarget);
        // The seen-sections lookup strips a leading "auth/", so "auth/m1" is looked up as "m1".
        // The followed lookup before it uses the id as given.
        if (seen == null) synchronized (knownSections) { seen = knownSections.get(magazineTarget.replaceFirst("^auth/", "")); }
        String target = seen != null && seen.isMagazine() ? seen.getMeta().magazineTarget : null;
        if (target != null && (seen.isAuthor(this) || isContributor(target))) {
            return new Magazine(seen);
        }
        return null;
    }

    public Magazine getMagazine(String magazineTarget) {
        return findMagazine(magazineTarget);
    }

    /** Whether the user may add to the magazine: they made it or were made a contributor. */
    public boolean isContributor(String magazineTarget) {
        synchronized (contributorMagazineTargets) {
            // The synced targets answer first. Otherwise findMagazine decides, and it counts
            // magazines the user authored.
            if (contributorMagazineTargets.contains(magazineTarget)) {
                return true;
            }
        }
        return findMagazine(magazineTarget) != null;
    }

    public boolean isMagazineContributor(String magazineTarget) {
        return isContributor(magazineTarget);
    }

    /**
     * Reloads from the server the magazines the user contributes to (their own included), so that a
     * magazine they just joined or left counts as theirs or not. Runs in the background.
     */
    public void syncMagazines() {
        FlipboardApi api = FlipboardManager.instance.getFlapClient().getApi();
        // Both lists are fetched and combined once each has answered. A failure in either drops
        // the whole sync and keeps the previous lists.
        io.reactivex.rxjava3.core.Observable.zip(api.getMagazines(uid), api.getContributorMagazines(uid), (owned, result) -> {
                    synchronized (contributorMagazineTargets) {
                        // The contributor targets are rebuilt from the contributor answer alone;
                        // the owned answer only decides the split below.
                        contributorMagazineTargets.clear();
                        for (MagazineListResult.Entry magazine : result.magazines) {
                            contributorMagazineTargets.add(magazine.magazineTarget);
                        }
                    }
                    List<TocSection> own = new ArrayList<>();
                    List<TocSection> others = new ArrayList<>();
                    for (MagazineListResult.Entry magazine : result.magazines) {
                        // A magazine counts as own when its remote id appears in the owned answer.
                        // Magazines that appear only in the owned answer are not listed at all.
                        boolean isOwn = owned.magazines.stream().anyMatch(m -> m.remoteid.equals(magazine.remoteid));
                        (isOwn ? own : others).add(new TocSection(magazine.remoteid, magazine.title, null, "magazine", null, null, null, 0, new ArrayList<>(), null));
                    }
                    // Each list is assigned whole, so a reader sees complete lists, though not
                    // necessarily both new ones at the same moment.
                    magazines = own;
                    contributorMagazines = others;
                    return result;
                })
                .subscribeOn(Schedulers.io())
                .subscribe(result -> USER_EVENTS.post(new AccountEvent(null)), error -> { });
    }

    /** The user's own magazines and those they contribute to, as last loaded by {@link #syncMagazines}. */
    public List<TocSection> getMagazines() {
        // Holds only the contributed magazines whose id also appears in the owned answer; the rest
        // are in getContributorMagazines.
        return magazines;
    }

    public List<TocSection> getContributorMagazines() {
        return contributorMagazines;
    }

    /** The magazines the user follows: their own. */
    public List<TocSection> getFollowedMagazines() {
        // This is the same list object that getMagazines returns.
        return magazines;
    }

    /** The user's own events (magazines, account, follows), for the screens that show them. */
    public static io.reactivex.rxjava3.core.Observable<Object> getBus() {
        // Subscribers get every USER_EVENTS post made here: follow changes, FollowEvent,
        // AccountEvent and ProfileUpdatedEvent.
        return USER_EVENTS.events();
    }

    public boolean isLoggedOut() {
        return isAnonymous();
    }

    /** Whether the user hides their follower count: no setting for it here. */
    public boolean isFollowersCountHidden() {
        return false;
    }

    /** Reloads the user's Flipboard account (name, username, avatar, e-mail) from the server. Runs in the background. */
    public void refreshAccount() {
        // The "flipboard" account is replaced as a whole under its lock, then ProfileUpdatedEvent
        // is posted. A failed call keeps the old account.
        FlipboardManager.instance.getFlapClient().getApi().getUserInfo(0)
                .subscribeOn(Schedulers.io())
                .subscribe(info -> {
                    synchronized (accounts) {
                        accounts.put("flipboard", new Account("flipboard", info.username, info.name, info.imageUrl,
                                new Account.UserService(info.email, info.confirmedEmail, null)));
                    }
                    USER_EVENTS.post(new ProfileUpdatedEvent());
                }, error -> { });
    }

    // ---------------------------------------------------------------------------------------------
    // Muted and blocked

    /**
     * Hides the items from [domain] from now on, and posts MUTED_ITEM for an item of that source
     * (all a listener reads of it is its domain), which offers to undo the mute.
     */
    public void muteDomain(String domain) {
        synchronized (mutedDomains) {
            // Muting a domain that is already muted leaves the set as it is, but the state is
            // still saved and the event still posted.
            mutedDomains.add(domain);
        }
        saveState();
        FeedItem source = new FeedItem();
        source.sourceDomain = domain;
        // This post also reaches the constructor's subscription, but MUTED_ITEM matches none of
        // its conditions, so no hidden or changed message follows.
        itemEventBus.post(new ItemEvent(EventType.MUTED_ITEM, source));
    }

    /** Shows the items from these domains again. */
    public void unmuteSource(List<String> domains) {
        synchronized (mutedDomains) {
            // Domains that are not muted are ignored. The state is saved either way, and no event
            // is posted.
            mutedDomains.removeAll(domains);
        }
        saveState();
    }

    /** Pins the item to the top of the magazine [magazineTarget] on the server; the callback is told the outcome. */
    public void pinItem(String magazineTarget, String itemId, PinCallback callback) {
        editPinnedItem(magazineTarget, itemId, callback);
    }

    public void unpinItem(String magazineTarget, PinCallback callback) {
        // This passes a null item id, so a success reports a pinned id of null.
        editPinnedItem(magazineTarget, null, callback);
    }

    private void editPinnedItem(String magazineTarget, String itemId, PinCallback callback) {
        // The call runs on the I/O scheduler and the callback on the main thread. On success the
        // callback gets the requested id; on failure or error it gets null and false.
        FlipboardManager.instance.getFlapClient().getApi().editMagazinePinnedItem(magazineTarget, itemId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(result -> callback.onPinned(result.success ? itemId : null, result.success),
                        error -> callback.onPinned(null, false));
    }

    /** Told the item now pinned (null after an unpin) once the server answered, or that it failed. */
    public interface PinCallback {
        void onPinned(String pinnedItemId, boolean success);
    }

    /** Whether the item comes from a source the user muted. */
    public boolean isMuted(FeedItem item, boolean checkParent) {
        if (item == null) {
            return false;
        }
        synchronized (mutedDomains) {
            // A domain match decides first, and an item without sourceDomain can still be muted by
            // its author.
            if (item.sourceDomain != null && mutedDomains.contains(item.sourceDomain)) {
                return true;
            }
        }
        synchronized (mutedAuthors) {
            for (FeedSectionLink author : mutedAuthors) {
                // An author matches only on the same service, and then on either user id or
                // username. For example, a muted author with service s and username u mutes an
                // item of s by u even when the userid differs.
                if (item.service != null && item.service.equals(author.service) && (author.userID != null && author.userID.equals(item.userid)
                        || author.username != null && author.username.equals(item.authorUsername))) {
                    return true;
                }
            }
            return false;
        }
    }

    public boolean isBlocked(String userId) {
        synchronized (blockedUserIds) {
            return userId != null && blockedUserIds.contains(userId);
        }
    }

    /**
     * Guarded by its own monitor, which AccountState.getMuteCount also takes. As a field it is set
     * up before the constructor body runs.
     */
    private final List<flipboard.model.FeedSectionLink> mutedAuthors = new ArrayList<>();
    /**
     * One object per user, returned by getAccount() with no arguments. It is separate from
     * getAccount(service), which reads the accounts map.
     */
    private final UserAccount userAccount = new UserAccount();

    /** Hides the author's items from now on; the settings list the muted authors (MuteActivity). */
    public void muteAuthor(flipboard.model.FeedSectionLink author) {
        synchronized (mutedAuthors) {
            // Duplicates are kept, so muting the same author twice counts twice in getMuteCount.
            mutedAuthors.add(author);
        }
        saveState();
    }

    public void unmuteAuthor(flipboard.model.FeedSectionLink author) {
        synchronized (mutedAuthors) {
            // List.remove drops only the first entry equal to the author under FeedSectionLink's
            // equality, so after a double mute one copy remains.
            mutedAuthors.remove(author);
        }
        saveState();
    }

    public List<flipboard.model.FeedSectionLink> getMutedAuthors() {
        synchronized (mutedAuthors) {
            // A copy, so saveState and other callers can iterate without holding the lock.
            return new ArrayList<>(mutedAuthors);
        }
    }

    // ---------------------------------------------------------------------------------------------
    // Account, as the settings read it

    /** Signed in to a Flipboard account: the anonymous user ("0") is not. */
    public boolean isLoggedIn() {
        return !isAnonymous();
    }

    /** The user's own push notification settings: the server hands out none here. */
    public Object getPushNotificationSettings() {
        return null;
    }

    public UserAccount getAccount() {
        return userAccount;
    }

    /** The user's Flipboard account and its state. */
    public final class UserAccount {
        public final AccountState state = new AccountState();
    }

    public final class AccountState {
        /**
         * As an inner class this reads the enclosing user's current list under its lock, not a
         * snapshot.
         */
        public int getMuteCount() {
            synchronized (mutedAuthors) {
                return mutedAuthors.size();
            }
        }
    }
}
