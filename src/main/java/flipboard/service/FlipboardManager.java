/*
 * Builds the app-wide state in its constructor: it reads the saved user id, counts this launch in
 * shared preferences, and creates a FlapClient that reads the user back through getUser for each
 * request. Inner classes such as Flap, ApiClient, InviteService and Sections hold no state of
 * their own and forward to flapClient.getApi(), so they always use the current server address.
 * Work moves between a main-thread Handler and one background daemon thread. Settings are read
 * from SharedPreferencesProvider on every call, and the constructor already reads them, so
 * SharedPreferencesProvider must be ready before it runs.
 */
package flipboard.service;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;

import flipboard.model.BoardsResponse;
import flipboard.model.CommentaryResult;
import flipboard.model.ConfigService;
import flipboard.model.FeedItem;
import flipboard.model.FeedSectionLink;
import flipboard.model.SectionPageTemplate;
import flipboard.model.flapresponse.ContentGuideResponse;
import flipboard.model.flapresponse.ContributorsResponse;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import kotlin.Pair;

/** The app's central object, created when the app starts: the current user, the server client and the app's settings. */
public class FlipboardManager {
    public static final String PREF_UID = "pref_key_uid";
    public static final String PREF_LAUNCH_COUNT = "pref_key_launch_count";
    public static final String PREF_AUTO_LOAD = "pref_key_auto_load";
    public static final String PREF_HORIZONTAL_LAYOUT = "pref_key_horizontal_layout";
    /** The display mode setting: "classic" or "modern". */
    public static final String PREF_DISPLAY_MODE = "pref_key_ngl_toggle";
    public static final String PREF_DISCO_MOD_GRID = "pref_key_disco_mod_grid";
    public static final String PREF_FULL_BLEED = "pref_key_full_bleed";
    public static final String PREF_HIDE_FOLLOW_BUTTONS = "pref_key_hide_follow_buttons";

    /**
     * Not assigned anywhere in this class. getInstance and get both return it, and both give null
     * until it is set.
     */
    public static FlipboardManager instance;

    /**
     * FlapClient keeps this reference and asks it for the user only when a request is sent.
     */
    private final FlapClient flapClient;
    private final Flap flap;
    private final ApiClient apiClient = new ApiClient();
    private final CurrentUser user;
    private final CrashInfo crashInfo = new CrashInfo();
    private final NetworkManager networkManager = new NetworkManager();
    private final Setting autoLoadSetting = new Setting(PREF_AUTO_LOAD, "enabled");
    private final Sections sections = new Sections();
    private final InviteService inviteService = new InviteService();
    private final SocialItemCache socialItemCache = new SocialItemCache();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * One daemon thread, so runInBackground tasks run one at a time in the order they were queued.
     */
    private final ExecutorService background = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "flipboard-background");
        thread.setDaemon(true);
        return thread;
    });
    /**
     * Fixed for this process: the stored count plus one.
     */
    private final int launchCount;
    private boolean itemClickBlocked;

    public FlipboardManager() {
        // FlapClient's constructor only stores this reference, so it can be passed before user is
        // assigned.
        this.flapClient = new FlapClient(this);
        this.flap = new Flap();
        // A missing saved id gives "0", the same value fillUid sends for an absent uid.
        this.user = new CurrentUser(SharedPreferencesProvider.sharedPreferences.getString(PREF_UID, "0"));
        // For example, a stored count of 4 gives 5, which is written back; the very first launch
        // counts as 1. apply writes in the background.
        this.launchCount = SharedPreferencesProvider.sharedPreferences.getInt(PREF_LAUNCH_COUNT, 0) + 1;
        SharedPreferencesProvider.sharedPreferences.edit().putInt(PREF_LAUNCH_COUNT, launchCount).apply();
    }

    public static FlipboardManager getInstance() {
        return instance;
    }

    public static FlipboardManager get() {
        return instance;
    }

    public FlapClient getFlapClient() {
        return flapClient;
    }

    /** The server client under the name the report actions use. */
    public FlapClient getServices() {
        return flapClient;
    }

    /** "Show less" offers the item's sections and topics, not only mutes. */
    public boolean isLessLikeThisEnabled() {
        return true;
    }

    /** Boards can drop a topic or source for good (the show-less dialog's mute buttons). */
    public boolean isBoardCustomizationEnabled() {
        return true;
    }

    public Flap getFlap() {
        return flap;
    }

    public CurrentUser getUser() {
        return user;
    }

    public CurrentUser getCurrentUser() {
        return user;
    }

    public CurrentUser currentUser() {
        return user;
    }

    // ---------------------------------------------------------------------------------------------
    // Threads

    public void postOnUiThread(Runnable runnable) {
        // Despite its name, it runs the runnable at once, without posting, when already on the
        // main thread.
        runOnUiThread(runnable);
    }

    /** Runs now when called on the main thread, else posts to it. */
    public void runOnUiThread(Runnable runnable) {
        // Comparing loopers tells the main thread apart. On the main thread the runnable finishes
        // before this returns; elsewhere it is queued behind pending main-thread messages.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            mainHandler.post(runnable);
        }
    }

    /** {@link #runOnUiThread} under its other name. */
    public void runOnMainThread(Runnable runnable) {
        runOnUiThread(runnable);
    }

    /** Whether the account must be reloaded from the server (set after it changed elsewhere, e.g. an accepted invite). */
    public boolean needsAccountRefresh() {
        // A missing flag reads as false. clearAccountRefresh writes false back rather than
        // removing the key.
        return SharedPreferencesProvider.sharedPreferences.getBoolean("needs_account_refresh", false);
    }

    public void clearAccountRefresh() {
        SharedPreferencesProvider.sharedPreferences.edit().putBoolean("needs_account_refresh", false).apply();
    }

    public void post(Runnable runnable) {
        // Always queues, even on the main thread, so the runnable runs after the current work
        // returns, unlike runOnUiThread.
        mainHandler.post(runnable);
    }

    public void runInBackground(Runnable runnable) {
        // Queued behind any earlier background task; nothing here waits for it or reports its
        // result.
        background.execute(runnable);
    }

    // ---------------------------------------------------------------------------------------------
    // The app and its settings

    public SharedPreferences getSharedPreferences() {
        return SharedPreferencesProvider.sharedPreferences;
    }

    public int getLaunchCount() {
        return launchCount;
    }

    public Resources getResources() {
        // Uses the context kept by SharedPreferencesProvider, so that context must be set.
        return SharedPreferencesProvider.context.getResources();
    }

    public Resources getAppResources() {
        return getResources();
    }

    public android.content.pm.PackageInfo getAppInfo() {
        try {
            return SharedPreferencesProvider.context.getPackageManager().getPackageInfo(SharedPreferencesProvider.context.getPackageName(), 0);
        } catch (android.content.pm.PackageManager.NameNotFoundException e) {
            // On failure this returns an empty PackageInfo rather than throwing, unlike
            // packageInfo() below.
            return new android.content.pm.PackageInfo();
        }
    }

    public String getSystemInfo() {
        // Example: maker "Maker", model "X1", release "R" and API 30 give "Maker X1, Android R
        // (API 30)".
        return android.os.Build.MANUFACTURER + " " + android.os.Build.MODEL + ", Android " + android.os.Build.VERSION.RELEASE + " (API " + android.os.Build.VERSION.SDK_INT + ")";
    }

    public String getDisplayInfo() {
        android.util.DisplayMetrics metrics = getResources().getDisplayMetrics();
        // Example: a 1080 by 2400 screen at density 2.75 gives "1080x2400 px, density 2.75".
        return metrics.widthPixels + "x" + metrics.heightPixels + " px, density " + metrics.density;
    }

    public CrashInfo getCrashInfo() {
        return crashInfo;
    }

    public NetworkManager getNetworkManager() {
        return networkManager;
    }

    public Setting getAutoLoadSetting() {
        return autoLoadSetting;
    }

    public Sections getSections() {
        return sections;
    }

    public InviteService getInviteService() {
        return inviteService;
    }

    public List<SectionPageTemplate> getPageTemplates() {
        return PageTemplateCatalog.templates;
    }

    /** The typeface of a font family ([type], e.g. "serif") at a weight ("bold", "normal"). */
    public android.graphics.Typeface getTypeface(String weight, String type) {
        // Any weight but "bold" (case ignored), including null, gives NORMAL. For example, "Bold"
        // with "serif" gives bold serif.
        int style = "bold".equalsIgnoreCase(weight) ? android.graphics.Typeface.BOLD : android.graphics.Typeface.NORMAL;
        return android.graphics.Typeface.create(type, style);
    }

    /** A screen at least 600dp wide in its narrower direction. */
    public boolean isTablet() {
        // smallestScreenWidthDp ignores rotation, so a device is a tablet in both orientations or
        // in neither.
        return getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }

    /** Large screens fit more items on a page. */
    public boolean isLargeLayout() {
        Configuration configuration = getResources().getConfiguration();
        // The masked size bucket is compared as a number, so both the large and extra-large
        // buckets pass.
        return (configuration.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    public boolean getUseHorizontalLayout() {
        return getSharedPreferences().getBoolean(PREF_HORIZONTAL_LAYOUT, false);
    }

    /**
     * Only the exact stored string "modern" counts. A missing key reads as "classic", and any
     * other value also means classic.
     */
    public boolean isModernLayout() {
        // Settings → Display mode stores it in the settings' file.
        return "modern".equals(SharedPreferencesProvider.appPreferences.getString(PREF_DISPLAY_MODE, "classic"));
    }

    public boolean isDiscoModGridEnabled() {
        return getSharedPreferences().getBoolean(PREF_DISCO_MOD_GRID, false);
    }

    public boolean isFullBleedEnabled() {
        // Unlike the other display flags here, full bleed is on when never set.
        return getSharedPreferences().getBoolean(PREF_FULL_BLEED, true);
    }

    /** While set, taps on items open nothing (for example while a page is being flipped). */
    public boolean isItemClickBlocked() {
        return itemClickBlocked;
    }

    public void setItemClickBlocked(boolean blocked) {
        // Nobody is notified of the change; readers see it the next time they call
        // isItemClickBlocked.
        itemClickBlocked = blocked;
    }

    /** The app config's entry for a service. */
    public ConfigService getConfigService(String name) {
        // Built fresh on each call from the name alone, with no lookup. For example, "news" gives
        // id "news" and display name "News", and an empty name stays empty.
        ConfigService service = new ConfigService();
        service.id = name;
        service.displayName = name.isEmpty() ? name : Character.toUpperCase(name.charAt(0)) + name.substring(1);
        return service;
    }

    public SocialItemCache getSocialItemCache() {
        return socialItemCache;
    }

    // ---------------------------------------------------------------------------------------------
    // Settings (the settings screen, app.settings.SettingsFragment)

    public static final String PREF_DEVELOPER_SETTINGS = "pref_key_enable_developer_settings";

    /** A restricted (kiosk) build: never here. */
    public boolean isRestrictedMode() {
        return false;
    }

    /** Whether the display mode is fixed by the build: never here. */
    public boolean isDisplayModeLocked() {
        return false;
    }

    public boolean isDeveloperSettingsEnabled() {
        return getSharedPreferences().getBoolean(PREF_DEVELOPER_SETTINGS, false);
    }

    private android.content.pm.PackageInfo packageInfo() {
        try {
            Context context = SharedPreferencesProvider.context;
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (android.content.pm.PackageManager.NameNotFoundException e) {
            // Unlike getAppInfo, a missing package here throws, so getVersionName and
            // getVersionCode never return a placeholder.
            throw new IllegalStateException(e);
        }
    }

    public String getVersionName() {
        // Asks the package manager on every call.
        return packageInfo().versionName;
    }

    public int getVersionCode() {
        return packageInfo().versionCode;
    }

    /**
     * Clears the user's data and settings (the server's address stays) and restarts the app
     * through LaunchActivity.
     */
    public void resetDataAndSettings(Activity activity) {
        // Saved before clearing so it can be written back. If it was never set it is null, and
        // putString with null removes the key, so the default address applies again.
        String server = getSharedPreferences().getString(FlapClient.PREF_BASE_URL, null);
        // commit writes synchronously, so the cleared values are stored before the restart below
        // begins.
        getSharedPreferences().edit().clear().putString(FlapClient.PREF_BASE_URL, server).commit();
        // The app preferences are cleared too, with nothing kept.
        SharedPreferencesProvider.getAppPreferences().edit().clear().commit();
        // Without an activity, the data is still cleared but nothing restarts.
        if (activity != null) {
            android.content.Intent restart = flipboard.activities.LaunchActivity.createIntent(activity, "reset_data");
            // NEW_TASK with CLEAR_TASK finishes every activity in the task, so LaunchActivity
            // starts alone.
            restart.setFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK | android.content.Intent.FLAG_ACTIVITY_CLEAR_TASK);
            activity.startActivity(restart);
        }
    }

    /**
     * Loads the commentary of the items with these social ids and passes the first one's to the
     * callback, on a background thread.
     */
    public void getCommentary(List<String> oids, Consumer<CommentaryResult.Item<FeedItem>> callback) {
        // Callers that touch views must switch to the main thread themselves.
        flapClient.getApi().getCommentary(oids, false)
                .subscribeOn(Schedulers.io())
                .subscribe(result -> {
                    // Only the first item is passed on. A null or empty list, or any error, ends
                    // without calling the callback at all.
                    if (result.items != null && !result.items.isEmpty()) {
                        callback.accept(result.items.get(0));
                    }
                }, error -> { });
    }

    /** {@link #getCommentary} under the name the profile page uses. */
    public <T> void fetchCommentary(List<String> oids, Consumer<CommentaryResult.Item<FeedItem>> callback) {
        getCommentary(oids, callback);
    }

    public List<Section> getFollowedSections() {
        return user.getSections();
    }

    public ApiClient getApiClient() {
        return apiClient;
    }

    /** The server client under the names the profile page uses. */
    public final class ApiClient {
        /** The user's boards (their smart magazines). */
        public Observable<BoardsResponse> profile() {
            // The same request as FlapClient.getBoards.
            return flapClient.getApi().getAllBoards();
        }

        public ApiClient getClient() {
            // Returns itself, so getClient().profile() and profile() are the same call.
            return this;
        }

        public Observable<flipboard.model.ListStoryboardsResponse> getStoryboardsList() {
            // Lists storyboards through the server's listPackages call.
            return flapClient.getApi().listPackages();
        }
    }

    // ---------------------------------------------------------------------------------------------
    // Helpers

    /** Notes kept for crash reports: the last things the app did. */
    public static final class CrashInfo {
        /**
         * Synchronized, so any thread can append. toString joins the entries one per line in the
         * order they were added.
         */
        public final List<String> breadcrumbs = Collections.synchronizedList(new ArrayList<>());

        @Override
        public String toString() {
            return String.join("\n", breadcrumbs);
        }
    }

    public static final class NetworkManager {
        public boolean isConnected() {
            ConnectivityManager manager = (ConnectivityManager) SharedPreferencesProvider.context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
            // No ConnectivityManager or no active network both count as disconnected.
            return info != null && info.isConnected();
        }
    }

    /** A string setting of the app, read from its preferences. */
    public static final class Setting {
        private final String key;
        private final String defaultValue;

        Setting(String key, String defaultValue) {
            this.key = key;
            this.defaultValue = defaultValue;
        }

        public String getValue() {
            // Read on every call, not cached, so a changed preference shows at once.
            // autoLoadSetting falls back to "enabled".
            return SharedPreferencesProvider.sharedPreferences.getString(key, defaultValue);
        }
    }

    /** Finds the app's sections from links to them. */
    public final class Sections {
        public Section getSectionForLink(FeedSectionLink link) {
            // Finds or creates the section through CurrentUser from the link's id, feed type,
            // title, service and image.
            return user.findOrCreateSection(link.remoteid, link.feedType, link.title, link.service, link.imageURL, false);
        }

        public boolean isFollowButtonHidden() {
            // Follow buttons show when the preference was never set.
            return getSharedPreferences().getBoolean(PREF_HIDE_FOLLOW_BUTTONS, false);
        }
    }

    /** Told the items seen in carousels, by the social id of their section: no screen here looks them up. */
    public static final class SocialItemCache {
        public void putItems(Map<String, FeedItem> items) {
        }
    }

    /** Makes links that invite others to contribute to a magazine. */
    public final class InviteService {
        /** Emits the invite URL and its token. */
        public Observable<Pair<String, String>> createInviteLink(Activity activity, String remoteId, String title, String imageUrl,
                                                                 boolean canInviteOthers, String rootTopicId) {
            // reserveUrl asks the server for a token, and the request is subscribed on the io
            // scheduler.
            return flapClient.getApi().reserveUrl()
                    .subscribeOn(Schedulers.io())
                    .map(result -> {
                        // A failed reservation or a missing token throws inside map, so
                        // subscribers get onError with the magazine's remote id in the message.
                        if (!result.success || result.result == null) {
                            throw new IllegalStateException("The server reserved no invite link for " + remoteId);
                        }
                        // The link names the magazine (and a group magazine's topic): the app that opens it asks the server for the rest.
                        String url = "https://flipboard.com/invite/" + result.result + "?section=" + android.net.Uri.encode(remoteId)
                                + (rootTopicId != null ? "&rootTopic=" + android.net.Uri.encode(rootTopicId) : "");
                        // Both parts are escaped with Uri.encode, and rootTopic is added only when
                        // given. For example, token "T", remote id "a b" and no topic end the link
                        // with "T?section=a%20b". The pair's first value is the link and its
                        // second is the token.
                        return new Pair<>(url, result.result);
                    });
        }
    }

    /** The server client under the names the section screens use. */
    public final class Flap {
        /**
         * Created once per Flap; it keeps no state and forwards each call.
         */
        private final Api api = new Api();

        public Api getApi() {
            return api;
        }

        /** The board of the section, with its sources. */
        public Observable<BoardsResponse> getBoards(Section section) {
            // Asks for the board by the section's getBoardId.
            return flapClient.getApi().getBoards(section.getBoardId());
        }

        public final class Api {
            public Observable<ContentGuideResponse> getContentGuide(String sectionRemoteId) {
                return flapClient.getApi().getSectionContentGuide(sectionRemoteId);
            }

            public Observable<ContributorsResponse> getContributors(String sectionRemoteId) {
                return flapClient.getApi().getMagazineContributors(sectionRemoteId);
            }

            /**
             * boardId, remoteId and version go to the server unchanged.
             */
            public Observable<BoardsResponse> addBoardSection(String boardId, String remoteId, int version) {
                return flapClient.getApi().addSectionToBoard(boardId, remoteId, version);
            }

            public Observable<BoardsResponse> removeBoardSection(String boardId, String remoteId, int version) {
                return flapClient.getApi().removeBoardSection(boardId, remoteId, version);
            }
        }
    }
}
