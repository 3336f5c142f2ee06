/*
 * Shows a user's profile as a coordinator layout with a header, a metric bar and a view flipper
 * that switches between a magazine grid and a storyboard grid. The init block inflates the layout
 * and wires every click handler. onEnter calls loadProfile, which fetches the metrics, magazines
 * and storyboards; onAttachedToWindow then keeps the page current from the auth and current-user
 * event buses. Metric counts are cached in prefs, so the bar shows the last known values before
 * any request returns. selectTab is the single place that keeps currentTab, the FAB, the selected
 * metric and the displayed flipper child in step.
 */
package flipboard.gui.board

import android.content.Context
import android.content.Intent
import android.graphics.PorterDuff
import android.view.View
import android.view.ViewGroup
import android.widget.ViewFlipper
import android.view.ViewStub
import androidx.activity.viewModels
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.recyclerview.widget.RecyclerView
import app.R
import auth.AuthEvents
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.floatingactionbutton.FloatingActionButton
import flipboard.activities.AccountLoginActivity
import flipboard.activities.FlipboardActivity
import flipboard.activities.UpdateAccountActivity
import flipboard.gui.MetricBar
import flipboard.gui.SectionPage
import flipboard.gui.bindLazy
import flipboard.gui.bindView
import flipboard.gui.section.CommentActionParams
import flipboard.gui.section.FeedActionContext
import flipboard.gui.section.FeedActionsViewModel
import flipboard.gui.section.SectionLinkNavigator
import flipboard.history.HistoryHelper
import flipboard.history.ViewHistoryActivity
import flipboard.model.FeedItem
import flipboard.model.Metric
import flipboard.model.TocSection
import flipboard.preference.FLPreferenceActivity
import flipboard.service.AccountEvent
import flipboard.service.FlipboardManager
import flipboard.service.FollowEvent
import flipboard.service.LikeEvent
import flipboard.service.LogoutEvent
import flipboard.service.ProfileUpdatedEvent
import flipboard.service.Section
import flipboard.service.SectionEvent
import flipboard.service.CurrentUser
import flipboard.service.SharedPreferencesProvider
import flipboard.toolbox.usage.UsageEvent
import grid.MagazineGrid
import grid.MagazineGridItem
import grid.StoryboardGrid
import rx.ErrorConsumer
import social.FollowersSheetContent
import toolbox.FormatUtils
import toolbox.getColor
import toolbox.observeOnMain
import toolbox.subscribeOnIo
import util.AppFlavor
import app.core.ExternalLinkHelper
import util.activity
import util.bindToActivity

/** Layout for the persistent in-app "Profile" board: the user's own, or another user's ([uid]). */
class ProfileBoardLayout(
    context: Context,
    private val onShareProfile: () -> Unit = {},
    private val uid: String = FlipboardManager.instance.user.uid,
) : CoordinatorLayout(context), SectionPage {
    // A getter, so it compares the fixed uid with the signed-in user's uid again on every access;
    // after a login or logout the same layout can change between the own and the other-user paths.
    private val own get() = uid == FlipboardManager.instance.user.uid
    // Another user's profile is the section its page was opened for.
    private val profileSection get() = FlipboardManager.instance.user.findOrCreateSection(Section.authorSectionId(uid), "profile", null, null, null, false)

    // Comes from the activity's viewModels(), so the view model belongs to the hosting activity
    // rather than to this view and outlives it.
    private val feedActionsViewModel: FeedActionsViewModel by activity.viewModels()

    // Header
    val profileHeaderView: ProfileHeaderView by bindView(R.id.profile_header)
    // These views exist only after the inflate call at the top of init, so nothing may touch them
    // before that line.
    private val headerViewHistoryButton: View by bindView(R.id.profile_header_view_history)
    private val headerSettingsButton: View by bindView(R.id.profile_header_settings)
    private val headerFindFriendsButton: View by bindView(R.id.profile_header_find_friends)
    private val headerShareProfileButton: View by bindView(R.id.profile_header_share_profile)

    // Metric bar
    private val metricBar: MetricBar by bindView(R.id.profile_metric_bar)

    // Content
    private val viewFlipper: ViewFlipper by bindView(R.id.viewflipper)
    // Format string that updateMetrics fills with the "follower" metric's value for the header.
    private val followersCountFormat: String by bindLazy(R.string.followers_count)
    // selectTab shows this only on the magazines tab and only while logged in.
    private val createMagazineFab: FloatingActionButton by bindView(R.id.fab_button)

    // Starts as MAGAZINES; the forced selectTab call in init applies its UI state.
    private var currentTab = ProfileTab.MAGAZINES
    // Another user's counts are kept apart from the user's own.
    private val prefs = if (own) SharedPreferencesProvider.sharedPreferences() else context.getSharedPreferences("profile_$uid", Context.MODE_PRIVATE)
    // Both grids are assigned in init, and their views are added to the flipper in this order.
    private val magazineGrid: MagazineGrid
    private val storyboardGrid: StoryboardGrid

    // Non-null only while the login prompt is inflated; the auth observer removes it and sets it
    // back to null.
    private var loginView: View? = null

    init {
        inflate(context, R.layout.persistent_board_profile_layout, this)

        // -- Header setup --
        profileHeaderView.onProfileClickListener = {
            context.startActivity(Intent(context, UpdateAccountActivity::class.java))
        }
        // The sheet title is the name of the user's own "flipboard" account, or the profile
        // section's title for another user.
        profileHeaderView.onFollowersClickListener = {
            val bottomSheet = BottomSheetDialog(context)
            val user = FlipboardManager.instance.user
            val followersView = FollowersSheetContent(
                context,
                uid,
                if (own) user.getAccount("flipboard")?.name else profileSection.title,
            )
            bottomSheet.setContentView(followersView.build())
            bottomSheet.show()
            UsageEvent.create(UsageEvent.EventAction.tap_followers, UsageEvent.EventCategory.profile).submit()
        }
        // Also called again on each auth state change and, for the own profile, on
        // ProfileUpdatedEvent.
        profileHeaderView.bindAccount(context)
        headerSettingsButton.setOnClickListener { FLPreferenceActivity.launch(context) }
        // Always passes the signed-in user's uid, even when showing another user's profile.
        headerFindFriendsButton.setOnClickListener {
            ExternalLinkHelper.openFindFriends(
                activity,
                FlipboardManager.instance.user.uid,
                "profile",
            )
        }
        // For the own profile the shared section is built from the "flipboard" account; if there
        // is none, nothing happens.
        headerShareProfileButton.setOnClickListener {
            val account = FlipboardManager.instance.user.getAccount("flipboard")
            val section = if (own) account?.let { Section(it) } else profileSection
            if (section != null) {
                feedActionsViewModel.onShare(
                    FeedActionContext(
                        activity,
                        section,
                        "profile",
                    ),
                    CommentActionParams.ShareActionInfo(
                        section,
                        R.string.menu_share_profile,
                    ),
                )
                // Called only when the share was started: on the user's own profile, only with a "flipboard" account.
                onShareProfile()
            }
        }

        // -- Metric bar setup --
        val initialMetrics = listOf(
            Metric("articles"),
            Metric("favorite"),
            Metric("magazineCount"),
            Metric("packageCount"),
            Metric("videos"),
        )
        // The lambda answers true only for "magazineCount" and "packageCount", and only while
        // logged in; for example "videos" always gives false.
        metricBar.setMetrics(initialMetrics) { metricType ->
            !FlipboardManager.instance.user.isLoggedOut() &&
                metricType != "articles" &&
                metricType != "favorite" &&
                metricType != "videos"
        }
        // Seeds the bar from counts that updateMetrics saved earlier; each one is 0 until a fetch
        // has stored it.
        metricBar.setMetricCount("favorite", prefs.getInt("local_like_count", 0))
        metricBar.setMetricCount("articles", prefs.getInt("local_flip_count", 0))
        metricBar.setMetricValue("packageCount", prefs.getInt("local_storyboard_count", 0), animated = true)
        metricBar.setMetricValue("videos", prefs.getInt("local_video_count", 0), animated = true)

        // -- Magazine grid setup --
        val recyclerView = RecyclerView(context)
        // The callback sums followed magazines and contributor magazines, e.g. 3 followed plus 2
        // contributed shows 5. refreshMagazineData writes the same metric with a different sum, so
        // whichever runs last wins.
        magazineGrid = MagazineGrid(
            recyclerView,
            showFollowCreateButton = true,
            includeTopDivider = true,
            magazineCountChangedCallback = { contributorCount ->
                val totalCount = FlipboardManager.instance.user.followedMagazines.size + contributorCount
                metricBar.setMetricCount("magazineCount", totalCount)
            },
        )
        magazineGrid.setOnItemClickListener(MagazineItemClickListener())
        val accentColor = getColor(context, R.color.brand_red)
        // SRC_IN replaces the icon's own colors with brand red and keeps only its shape.
        createMagazineFab.drawable.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN)
        createMagazineFab.setOnClickListener {
            val activity = context as FlipboardActivity
            BoardLauncher.launch(activity, false, "profile")
        }

        // -- Storyboard grid setup --
        storyboardGrid = StoryboardGrid(context) { tileTocSection ->
            SectionLinkNavigator.fromTocSection(tileTocSection).navigate(context, "profile")
        }

        // -- Assemble tabs --
        viewFlipper.addView(recyclerView)
        // The order of addView gives the magazine list index 0 and the storyboards index 1;
        // selectTab sets displayedChild from tab.index, so the ProfileTab indices must match this
        // order.
        viewFlipper.addView(storyboardGrid.view)
        // force is needed because currentTab already equals the tab; without it nothing would be
        // applied. Since the tab does not change, no usage event is sent here.
        selectTab(currentTab, force = true)

        // -- Conditional login prompt --
        // The login prompt belongs to the user's own profile.
        if (own && AppFlavor.isAccountLoginEnabled()) {
            // A ViewStub replaces itself when inflated, so this can run only once; init runs once
            // per layout.
            loginView = findViewById<ViewStub>(R.id.profile_login_stub).inflate()
            loginView?.findViewById<View>(R.id.home_view_login_or_signup_button)?.setOnClickListener {
                AccountLoginActivity.start(
                    activity,
                    "profile",
                    isPassport = false,
                    requestCode = 1234,
                    listener = { resultData ->
                        if (resultData.isSuccess()) {
                            // After a successful login the layout jumps back to the magazines tab
                            // and reloads everything for the new session.
                            selectTab(ProfileTab.MAGAZINES, force = true)
                            loadProfile()
                        }
                    },
                )
            }
            // The share button stays hidden while the login prompt is shown; the auth observer
            // makes it visible again when the prompt is removed.
            headerShareProfileButton.visibility = View.GONE
        }

        // -- Metric bar click handling --
        metricBar.setOnMetricClickListener { metricType ->
            val user = FlipboardManager.instance.user
            // Every metric tap is ignored while logged out.
            if (!user.isLoggedOut()) {
                if (metricType == "packageCount") {
                    // selectTab returns false when the tab is already current, so a second tap
                    // refreshes instead of switching; e.g. tapping "packageCount" on MAGAZINES
                    // switches tabs, and tapping it again on STORYBOARDS refreshes the grid.
                    if (!selectTab(ProfileTab.STORYBOARDS)) {
                        storyboardGrid.refresh()
                    }
                }
                if (metricType == "magazineCount") {
                    if (!selectTab(ProfileTab.MAGAZINES)) {
                        magazineGrid.reload()
                    }
                }
                if (metricType == "articles") {
                    UsageEvent.create(UsageEvent.EventAction.tap_adds, UsageEvent.EventCategory.profile).submit()
                    // Opens the section of the signed-in user's own "flipboard" account, whichever
                    // profile is shown.
                    FlipboardManager.instance.user.getAccount("flipboard")?.let { flipboardAccount ->
                        val section = Section(flipboardAccount)
                        SectionLinkNavigator.fromSection(section).navigate(context, "profile")
                    }
                }
                if (metricType == "videos") {
                    user.uid?.let { userUid ->
                        val videosUrl = "flipboard/list%2Fvideos%2F$userUid"
                        SectionLinkNavigator.fromUrl(videosUrl).navigate(activity, "profile")
                    }
                }
                if (metricType == "favorite") {
                    UsageEvent.create(UsageEvent.EventAction.tap_likes, UsageEvent.EventCategory.profile).submit()
                    user.uid?.let { userUid ->
                        ExternalLinkHelper.openLikes(context, userUid, "profile")
                    }
                }
            }
        }

        // Marked as viewed by HistoryHelper in onEnter.
        headerViewHistoryButton.setOnClickListener {
            ViewHistoryActivity.start(context, "profile_icon_button")
            UsageEvent.create(UsageEvent.EventAction.tap_action, UsageEvent.EventCategory.general).apply {
                set(UsageEvent.CommonEventData.nav_from, "profile_icon_button")
            }.submit()
        }
    }

    override val view: ProfileBoardLayout
        get() = this

    /**
     * Selects the specified tab and returns true if a transition was needed.
     */
    private fun selectTab(tab: ProfileTab, force: Boolean = false): Boolean {
        // Returns false, without touching any UI, only when the tab is already current and force
        // is off.
        if (!force && currentTab == tab) {
            return false
        }
        // Logs only a real change of tab, so a forced reselect of the same tab sends no event.
        if (currentTab != tab) {
            UsageEvent.create(tab.usageType, UsageEvent.EventCategory.profile).submit()
        }
        currentTab = tab
        // Read at call time, so the FAB reflects the login state when the tab is selected, not
        // later changes; loginView removal and the login listener reselect to refresh it.
        createMagazineFab.visibility =
            if (tab == ProfileTab.MAGAZINES && !FlipboardManager.instance.user.isLoggedOut()) {
                View.VISIBLE
            } else {
                View.GONE
            }
        metricBar.setSelectedMetric(tab.metricType)
        viewFlipper.displayedChild = tab.index
        return true
    }

    // A non-null magazineId is passed on to refreshMagazineData as a grid filter.
    private fun loadMagazines(magazineId: String? = null) {
        val user = FlipboardManager.instance.user
        // Another user's magazines come from a separate call and fill only the first list; the
        // contributor and smart lists are empty.
        if (!own) {
            // Another user's profile lists the magazines that user made, to any reader.
            FlipboardManager.instance.flapClient.api.getMagazines(uid).subscribeOnIo().observeOnMain()
                .doOnNext { result -> refreshMagazineData(result.magazines.map { TocSection(it.remoteid, it.title) }, emptyList(), emptyList(), magazineId) }
                .subscribe(ErrorConsumer())
            return
        }
        // Logged out on the own profile, the grid keeps whatever it already shows.
        if (user.isLoggedOut()) {
            return
        }
        val magazines = user.magazines
        val contributorMagazines = user.contributorMagazines
        // Filled by doOnNext and read in doOnComplete; if the stream fails, ErrorConsumer gets the
        // error and the grid is not refreshed.
        var smartMagazines = emptyList<TocSection>()
        FlipboardManager.instance.apiClient
            .profile()
            .subscribeOnIo()
            .observeOnMain()
            .doOnNext { listUserMagazinesResponse ->
                smartMagazines = listUserMagazinesResponse.results.filter { !it.boardId.isNullOrEmpty() && it.remoteid.isNotEmpty() }
            }
            .doOnComplete {
                refreshMagazineData(magazines, contributorMagazines, smartMagazines, magazineId)
            }
            .subscribe(ErrorConsumer())
    }

    private fun refreshMagazineData(
        magazines: List<TocSection>,
        contributorMagazines: List<TocSection>,
        smartMagazines: List<TocSection>,
        magazineId: String?,
    ) {
        magazineGrid.setMagazines(magazines, contributorMagazines, smartMagazines)
        magazineId?.let { magazineGrid.setFilter(it) }
        // The count covers all three lists, e.g. 4 own, 1 contributed and 2 smart show 7.
        metricBar.setMetricCount("magazineCount", magazines.size + contributorMagazines.size + smartMagazines.size)
    }

    private fun loadStoryboards() {
        val user = FlipboardManager.instance.user
        // The server lists the user's own storyboards only.
        if (user.isLoggedOut() || !own) {
            return
        }
        FlipboardManager.instance.apiClient.client.storyboardsList
            .subscribeOnIo()
            .observeOnMain()
            .doOnNext { listStoryboardsResponse ->
                val packages = listStoryboardsResponse.packages?.mapNotNull { it.toTocSection() } ?: emptyList()
                storyboardGrid.setSections(packages)
            }
            .subscribe(ErrorConsumer())
    }

    // Reloads only the visible tab; the other tab keeps its data until it is selected or
    // refreshed.
    fun refreshCurrentTab() {
        when (currentTab) {
            ProfileTab.MAGAZINES -> magazineGrid.reload()
            ProfileTab.STORYBOARDS -> storyboardGrid.refresh()
        }
    }

    private fun loadProfile() {
        val flipboardManager = FlipboardManager.instance
        // The commentary item id is built from the profile's uid, so its profileMetrics belong to
        // the user shown.
        val itemId = "flipboard-_posts_:m:$uid-0"
        flipboardManager.fetchCommentary<FeedItem>(listOf(itemId)) { commentaryResult ->
            commentaryResult.profileMetrics?.let { profileMetrics ->
                if (profileMetrics.isNotEmpty()) {
                    // post puts the update on this view's message queue, so the UI is changed on
                    // the main thread; an empty metric list changes nothing.
                    post { updateMetrics(profileMetrics) }
                }
            }
        }
        loadMagazines()
        loadStoryboards()
    }

    /**
     * Update the header metric UI according to the data returned from response.
     *
     * @param metricList profile metrics returned in the commentary call
     */
    private fun updateMetrics(metricList: List<Metric>) {
        // "follow" and "magazineCount" are skipped; the magazine count comes from the magazine
        // loading path instead.
        val visibleMetrics = metricList.filter { it.type != "follow" && it.type != "magazineCount" }
        // Each known type saves its raw value to prefs for the next launch, except "follower",
        // which goes only to the header; unknown types are ignored.
        for (metric in visibleMetrics) {
            when (metric.type) {
                "articles" -> {
                    prefs.edit().putInt("local_flip_count", metric.raw).apply()
                    metricBar.updateMetric(metric)
                }

                "favorite" -> {
                    prefs.edit().putInt("local_like_count", metric.raw).apply()
                    metricBar.updateMetric(metric)
                }

                "follower" -> {
                    // Uses the formatted value rather than the raw number saved for the other
                    // metrics.
                    profileHeaderView.setFollowersCount(FormatUtils.format(followersCountFormat, metric.value))
                }

                "packageCount" -> {
                    prefs.edit().putInt("local_storyboard_count", metric.raw).apply()
                    metricBar.setMetric(metric, animated = true)
                }

                "videos" -> {
                    prefs.edit().putInt("local_video_count", metric.raw).apply()
                    metricBar.setMetric(metric, animated = true)
                }
            }
        }
    }

    // Each time the page is entered, all profile data is fetched again.
    override fun onEnter(sectionId: String, navFrom: String) {
        UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.profile).apply {
            set(UsageEvent.CommonEventData.nav_from, navFrom)
        }.submit()
        loadProfile()
        HistoryHelper.markViewed(headerViewHistoryButton)
    }

    override fun onLeave() {}

    // Both subscriptions are tied to the hosting activity by bindToActivity, not to this view's
    // detach.
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Rebinds the header on each auth state, and drops the login prompt once account login is
        // no longer enabled.
        AuthEvents.eventBus.state().observeOnMain().doOnNext {
            profileHeaderView.bindAccount(context)
            // check if switch off account login and have add user view
            if (!AppFlavor.isAccountLoginEnabled()) {
                loginView?.let {
                    // Removes the inflated prompt from its parent, goes back to the magazines tab
                    // and shows the share button that init hid.
                    val parentView = it.parent as ViewGroup
                    parentView.removeView(it)
                    selectTab(ProfileTab.MAGAZINES, force = true)
                    loginView = null
                    headerShareProfileButton.visibility = View.VISIBLE
                }
            }
        }.bindToActivity(this).subscribe()
        // Account, section and logout events reload the magazines; AccountEvent and SectionEvent
        // pass their magazineId on as a filter.
        CurrentUser.getBus().observeOnMain().doOnNext {
            when (it) {
                is AccountEvent -> {
                    loadMagazines(it.magazineId)
                }

                is SectionEvent -> {
                    loadMagazines(it.magazineId)
                }

                is LogoutEvent -> {
                    loadMagazines()
                }

                is FollowEvent -> {
                    // Shows one less than the number of followed sections, e.g. 5 followed shows
                    // 4.
                    val numFollowing = FlipboardManager.instance.followedSections.size - 1
                    metricBar.setMetricCount("follow", numFollowing)
                }

                is ProfileUpdatedEvent -> {
                    // Another user's header is not rebound on a profile update.
                    if (own) profileHeaderView.bindAccount(context)
                }

                is LikeEvent -> {
                    // Only rereads the cached counts; nothing is fetched again here.
                    metricBar.setMetricCount("favorite", prefs.getInt("local_like_count", 0))
                    metricBar.setMetricCount("articles", prefs.getInt("local_flip_count", 0))
                }

                else -> Unit
            }
        }.bindToActivity(this).subscribe()
    }

    // Magazine tiles open through ExternalLinkHelper, other tiles through SectionLinkNavigator;
    // create items and any other kinds do nothing, since the FAB handles creation.
    private inner class MagazineItemClickListener : MagazineGrid.ItemClickListener {

        override fun onItemClick(magazineGridItem: MagazineGridItem) {
            when (magazineGridItem) {
                is MagazineGridItem.Create -> Unit

                is MagazineGridItem.Magazine -> {
                    ExternalLinkHelper.openMagazine(context, magazineGridItem.magazineId, "profile")
                }

                is MagazineGridItem.Tile -> {
                    val section = magazineGridItem.tocSection
                    SectionLinkNavigator.fromTocSection(section).navigate(context, "profile")
                }

                else -> Unit
            }
        }
    }
}
