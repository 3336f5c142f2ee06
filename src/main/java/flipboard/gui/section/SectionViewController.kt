/*
 * Shows one section as a paged flip view and keeps the paging, tracking and menu actions for it in
 * step. A Paginator hands groups of items to a SectionViewAdapter, and a FlipView pages through
 * them; in horizontal layout a scrubber mirrors the page position in both directions. The
 * constructor builds the views and listeners, onCreate creates the adapter, restores saved state,
 * adds pull pages and subscribes to several event streams, and onDestroy removes the listeners and
 * disposes the subscriptions. Visibility changes go through onShown and onHidden, which set the
 * paginator's entered flag and start or stop session tracking. An AtomicBoolean keeps each
 * section-enter event paired with one section-exit event.
 */
package flipboard.gui.section

import android.app.Activity
import android.content.Intent
import android.database.DataSetObserver
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewTreeObserver
import androidx.activity.viewModels
import androidx.appcompat.widget.Toolbar
import com.flipboard.data.models.ValidSectionLink
import com.google.android.material.snackbar.Snackbar
import common.AppStateHelper
import common.colorOf
import common.deliverOnMain
import extensions.observeOnMain
import app.core.ExternalLinkHelper
import app.core.dismissIfShown
import extensions.findActivity
import extensions.logNonFatal
import extensions.on
import extensions.showSnackbar
import flipboard.activities.FlipboardActivity
import flipboard.activities.SettingsDensityActivity
import flipboard.flip.FlipView
import flipboard.gui.MagazineInfoDialog
import flipboard.gui.board.SectionViewPresenter
import flipboard.gui.board.openBoardSwitcher
import flipboard.gui.section.item.StoryRoundupItemView
import flipboard.home.SearchNavigator
import flipboard.model.FeedItem
import flipboard.model.toValidItem
import flipboard.service.AccountPrompts
import flipboard.service.AdManager
import flipboard.service.CurrentUser
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.gui.section.SectionTimeSpent
import flipboard.service.fetchMore
import flipboard.service.refreshSection
import flipboard.space.FlipSpace
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.Logger
import flipboard.util.SectionActionHelper
import lifecycle.ActivityEvent
import membership.JoinPrompt
import resources.R
import toggles.FeatureToggles
import usage.createUsageEvent
import viewstate.setPageVisible
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Most constructor arguments are copied into fields in init. originSection, item and filter go
 * only to the usage tracker, and paginatorFlag goes only to the Paginator.
 */
class SectionViewController(originalNavFrom: String, navSection: Section? = null, originSection: Section?, item: FeedItem?, filter: UsageEvent.Filter? = null, isMagazine: Boolean, private val initialSection: Section, sectionLinks: List<ValidSectionLink>? = null, listener: FlipSpace.Listener? = null, linkClickHandler: ((ValidSectionLink) -> Unit)? = null, showHeader: Boolean, allowRefresh: Boolean, isSpecial: Boolean, paginatorFlag: Boolean, fromBoard: Boolean = false, isInline: Boolean = false, visible: Boolean, activity: FlipboardActivity) : SectionViewPresenter, View.OnClickListener, Toolbar.OnMenuItemClickListener {
    private var snackbar: Snackbar? = null
    private var busy: Boolean = false
    /**
     * Stays null until onCreate, so groups the paginator delivers before then are not stored
     * anywhere.
     */
    private var adapter: SectionViewAdapter? = null
    /**
     * True between onShown and onHidden. It decides whether app foreground and background changes
     * start or stop tracking, and whether onDestroy still has to call onHidden.
     */
    private var active: Boolean = false
    private val navFrom: String
    private val navSection: Section?
    private val isMagazine: Boolean
    private val sectionLinks: List<ValidSectionLink>?
    private val listener: FlipSpace.Listener?
    private val linkClickHandler: ((ValidSectionLink) -> Unit)?
    private val showHeader: Boolean
    private val allowRefresh: Boolean
    private val isSpecial: Boolean
    private val fromBoard: Boolean
    private val isInline: Boolean
    /**
     * Compared against the new value in setContentActive, so a repeated call with the same
     * visibility does not fire onShown or onHidden again.
     */
    private var visible: Boolean
    private val activity: FlipboardActivity
    private val viewModelLazy: Lazy<FeedActionsViewModel>
    /**
     * Filled in onCreate, then disposed and cleared in onDestroy.
     */
    private val subscriptions: MutableList<io.reactivex.rxjava3.disposables.Disposable> = ArrayList()
    /**
     * Holds true from beginTracking until endTracking. Backgrounding and hiding can both call
     * endTracking, so compareAndSet makes sure only one exit is reported for each enter.
     */
    private val visibilityFlag: AtomicBoolean
    private val sessionTracker: SectionViewUsageTracker
    /**
     * Starts as the constructor's nav-from value. endTracking replaces it after each exit, so the
     * next enter reports "background" after the app was backgrounded, or navFrom after the view
     * was hidden.
     */
    private var trackedNavFrom: String
    /**
     * Non-null only in the horizontal layout.
     */
    private val scrubber: SectionScrubber?
    val contentView: View
    private val paginator: Paginator
    private val flipView: FlipView
    /**
     * Points to the same FlipView as flipView and is exposed to callers.
     */
    val pager: FlipView
    private val pageStateListener: Function1<FlipView.State, Unit>
    private val layoutListener: ViewTreeObserver.OnGlobalLayoutListener

    /**
     * Looks up the adapter group at the current page index. It returns null before onCreate has
     * created the adapter, and also when the index is out of range, for example -1, because
     * getOrNull is used.
     */
    override val currentItems: List<FeedItem>?
        get() {
            val currentGroup = adapter?.groups?.getOrNull(this.pager.currentPageIndex)
            return if (currentGroup != null) currentGroup.items else null
        }

    override val isFirstPage: Boolean
        get() {
            // Also true for a negative index, such as before any page is set.
            return this.pager.currentPageIndex <= 0
        }

    override val isBusy: Boolean
        get() {
            return this.busy
        }

    override val section: Section
        get() {
            return this.initialSection
        }

    /**
     * Returns null when the paginator cannot save its state. The "paginator" and
     * "section_page_index" keys are the same ones onCreate reads back.
     */
    override val saveState: Bundle?
        get() {
            FlipboardManager.instance.crashInfo.breadcrumbs.add("save_state_for_" + this.section.sectionId)
            var bundle: Bundle? = null
            if (this.paginator.canSaveState()) {
                bundle = Bundle()
                bundle.putBundle("paginator", this.paginator.saveState())
                bundle.putInt("section_page_index", this.flipView.currentPageIndex)
            }
            return bundle
        }

    init {
        this.navFrom = originalNavFrom
        this.navSection = navSection
        this.isMagazine = isMagazine
        this.sectionLinks = sectionLinks
        this.listener = listener
        this.linkClickHandler = linkClickHandler
        this.showHeader = showHeader
        this.allowRefresh = allowRefresh
        this.isSpecial = isSpecial
        this.fromBoard = fromBoard
        this.isInline = isInline
        this.visible = visible
        this.activity = activity
        this.viewModelLazy = activity.viewModels<FeedActionsViewModel>()
        this.visibilityFlag = AtomicBoolean(false)
        this.sessionTracker = SectionViewUsageTracker(fromBoard = fromBoard, navSection = navSection, originSection = originSection, item = item, filter = filter)
        this.trackedNavFrom = originalNavFrom

        val flipView: FlipView
        // Horizontal layout inflates a layout that holds both the flip view and a scrubber. Page
        // changes move the scrubber, and scrubber drags or label taps move the flip view.
        if (FlipboardManager.instance.useHorizontalLayout) {
            val view = View.inflate(activity, R.layout.section_view_horizontal, null)
            flipView = view.findViewById(R.id.section_view_flipview)
            val scrubber = view.findViewById<SectionScrubber>(R.id.section_view_scrubber)
            this.scrubber = scrubber
            flipView.orientation = FlipView.Orientation.HORIZONTAL
            flipView.setOnPageChangedListener { position, _ ->
                this.scrubber!!.setPosition(position)
            }
            scrubber.setScrubberListener { position -> flipView.currentPageIndex = position }
            scrubber.setLeftLabelClick { flipView.setCurrentPage(0, true) }
            scrubber.setRightLabelClick {
                // The right label jumps to the last page, count - 1. Nothing happens while the
                // adapter is still null.
                adapter?.let { flipView.setCurrentPage(it.count - 1, true) }
            }
            this.contentView = view
        } else {
            this.scrubber = null
            flipView = FlipView(activity)
            flipView.orientation = FlipView.Orientation.VERTICAL
            flipView.id = R.id.section_flipview
            this.contentView = flipView
        }
        // The paginator's callback writes each new list of groups straight into the adapter, if
        // one exists.
        this.paginator = Paginator(initialSection, { groups -> adapter?.groups = groups }, paginatorFlag, activity, fromBoard, this.sessionTracker, originalNavFrom, isInline)

        flipView.setOffscreenPageLimit(2)

        this.flipView = flipView

        pager = this.flipView
        // Kept in a field so onDestroy can remove this exact listener instance.
        pageStateListener = { state ->
            if (state == FlipView.State.IDLE) {
                // Pagination runs only once a flip has settled in IDLE, not on every intermediate
                // state.
                paginator.setCurrentPageAndPaginate(this.flipView.currentPageIndex)
            }
        }
        pager.addOnPageStateListener(this.pageStateListener)
        // Each page change informs the paginator, counts one flip and records time spent for the
        // current items.
        pager.setOnPageChangedListener { position, _ ->
            paginator.onPageSelected(position)
            sessionTracker.flipCount++
            SectionTimeSpent.record(position, paginator.getFlipItemsOrEmpty())

            // Position 1 is the second page. The prompt snackbar is tried only when the section
            // holds a cover item.
            if (position == 1) {
                if (section.items.any { it.isSectionCover() }) {
                    showPromptSnackbarIfListed(flipView.findActivity(), section)
                }
            }
        }

        // Stored in a field so onDestroy can unregister it. On each global layout it passes the
        // flip view's current width and height to the paginator as the page size.
        this.layoutListener = ViewTreeObserver.OnGlobalLayoutListener {
            paginator.setPageSize(this.flipView.width, this.flipView.height)
        }
    }

    override fun setPage(i: Int) {
        pager.setCurrentPage(i, true)
    }

    /**
     * Captures the current index before jumping to page 0 and passes it to makeSnackbar. Any
     * earlier snackbar is dismissed first, so at most one is held at a time.
     */
    override fun resetToFirstPage(withSnackbar: Boolean) {
        val index = pager.currentIndex
        pager.setCurrentPage(0, true)
        this.snackbar?.dismissIfShown()
        this.snackbar = null
        if (withSnackbar) {
            this.snackbar = makeSnackbar(this.pager, index)
        }
    }

    /**
     * Acts only when visibility actually changes. skipTracking updates the view without firing
     * onShown or onHidden. The item tracker is updated on every call, even when nothing changed.
     */
    override fun setContentActive(isVisible: Boolean, skipTracking: Boolean) {
        if (this.visible != isVisible) {
            this.visible = isVisible
            setPageVisible(this.contentView, isVisible)
            if (!skipTracking) {
                if (isVisible) {
                    onShown()
                } else {
                    onHidden()
                }
            }
        }

        paginator.itemTracker.setVisible(isVisible)
    }

    override fun onReady() {

    }

    override fun onClick(view: View) {
        // While item clicks are blocked globally, the click is ignored and nothing is tracked.
        if (FlipboardManager.instance.isItemClickBlocked) {
            return
        }
        val item = view.tag as FeedItem?
        if (item != null && !item.isSectionCover()) {
            // Items that cannot be converted are dropped before any click tracking or counting
            // happens.
            val validItem = item.toValidItem() ?: return
            // Story roundup views pass 0 and the "story_roundup" source; every other view passes
            // null and "layout".
            openItem(validItem, this.section, if (view is StoryRoundupItemView) 0 else null, this.activity, false, view, if (view is StoryRoundupItemView) "story_roundup" else "layout")
            paginator.itemTracker.onItemClicked(item)
            sessionTracker.clickCount++
            item.parentGroup?.run() {
                // A flint ad on the item's parent group has its click reported through AdManager.
                flintAd?.run() {
                    AdManager.trackClick(this)
                }
            }
            // Sponsored storyboards report the click themselves, other items through their parent group
            val adItem = if (item.isSponsoredStoryboard) item else item.parentGroup
            adItem?.dfpNativeCustomTemplateAd?.performClick("collection")
        } else {
            // Reached for a null tag or a section cover item. It logs at debug level, prefixing
            // the tag with the logger name unless the main logger is used.
            val log = sectionLog
            if (log.isEnabled) {
                Log.d(if (log == Logger.main) Logger.tag else Logger.tag + ": " + log.name, "View had a null tag or item is section cover, can't handle click")
            }
        }
    }

    /**
     * Order matters here. The adapter must exist before the paginator state is restored and the
     * adapter is attached, and the page index can only be checked against the adapter's count
     * after that.
     */
    override fun onCreate(bundle: Bundle?) {
        // The adapter gets a click handler that resets to the first page, one that opens section
        // info, a callback that counts a flip, and a callback that removes a flipped ad through
        // the paginator.
        val adapter = SectionViewAdapter(activity, section, navSection, sectionLinks, listener, linkClickHandler, this, this, View.OnClickListener {
            resetToFirstPage()
        }, View.OnClickListener {
            onInfoClicked()
        }, { sessionTracker.flipCount++ }, trackedNavFrom, isMagazine, showHeader, isSpecial, sessionTracker, fromBoard) { paginator.removeFlippedAd(it) }
        this.adapter = adapter
        val paginatorState = bundle?.getBundle("paginator")
        if (paginatorState != null) {
            // The breadcrumb is added only when saved state exists, but restoreState is called
            // with null as well.
            FlipboardManager.instance.crashInfo.breadcrumbs.add("restore_state_for_" + this.section.sectionId)
        }
        paginator.restoreState(paginatorState)
        pager.setAdapter(adapter)
        if (bundle != null) {
            // getInt returns 0 if the key is missing. If a saved index of 5 is restored while the
            // adapter has 3 pages, a non-fatal error is logged and the pager stays on its default
            // page.
            val i = bundle.getInt("section_page_index")
            if (adapter.count > i && i >= 0) {
                flipView.currentPageIndex = i
            } else {
                logNonFatal(IllegalStateException("Restored page index doesn't exist"), "Index was $i, but adapter size was ${adapter.count}")
            }
        }
        // Pulling the header past 0.9 of its range and releasing refreshes the section. The page
        // shows whether a release will refresh while it is being pulled.
        if (allowRefresh) {
            val page: PullToRefreshPage = LayoutInflater.from(activity).inflate(R.layout.pull_to_refresh_page, pager, false) as PullToRefreshPage
            pager.setHeaderPullPage(page, object : FlipView.PageScrollListener {
                override fun onRelease(amount: Float) {
                    if (amount > 0.9f) {
                        refreshSection(section, false, false)
                    }
                }

                override fun onPull(amount: Float) {
                    page.setWillRefresh(amount > 0.9f)
                }
            })
        }
        // With auto-load disabled, the footer pull page fetches more items when released past 0.9.
        // If the paginator is entered, the pager then flips forward one page.
        if (FlipboardManager.instance.autoLoadSetting.value == "disabled") {
            val page: PullToRefreshPage = LayoutInflater.from(activity).inflate(R.layout.pull_to_load_more_page, pager, false) as PullToRefreshPage
            page.stateNotOverFlipTextId = R.string.pull_to_load_more
            page.stateOverFlipTextId = R.string.release_to_load_more
            pager.setFooterPullPage(page, object : FlipView.PageScrollListener {
                override fun onRelease(amount: Float) {
                    if (amount > 0.9f) {
                        fetchMore(section, false)
                        if (paginator.entered) {
                            pager.run {
                                setCurrentPage(currentPageIndex + 1, true)
                            }
                        }
                    }
                }

                override fun onPull(amount: Float) {
                    page.setWillRefresh(amount > 0.9f)
                }
            })
        } else {
            // Otherwise the footer is a plain view in the section background color, with no scroll
            // listener.
            val page = View(activity)
            page.setBackgroundColor(colorOf(activity, R.color.section_background))
            pager.setFooterPullPage(page, null)
        }
        // The scrubber's page count is set now and reset on every adapter data change.
        scrubber?.setNumberOfPages(adapter.count)
        adapter.registerDataSetObserver(object : DataSetObserver() {
            override fun onChanged() {
                scrubber?.setNumberOfPages(adapter.count)
            }
        })
        pager.viewTreeObserver.addOnGlobalLayoutListener(this.layoutListener)

        // App foreground and background changes matter only while active. Backgrounding ends
        // tracking and makes "background" the next nav-from value.
        subscriptions.add(AppStateHelper.appStates().observeOnMain().doOnNext {
            if (active) {
                if (it is AppStateHelper.AppState.Foreground) {
                    beginTracking()
                } else if (it is AppStateHelper.AppState.Background) {
                    endTracking("background")
                }
            }
        }.subscribe())

        // A controller built as visible is shown here directly, because setContentActive(true)
        // would see no change and do nothing.
        if (visible) {
            onShown()
            setPageVisible(contentView, visible)
        }

        // Activity pause and resume events are forwarded to the session tracker.
        subscriptions.add(activity.events().doOnNext {
            when (it) {
                ActivityEvent.PAUSE -> sessionTracker.onPause()
                ActivityEvent.RESUME -> sessionTracker.onResume()
                else -> {
                }
            }
        }.subscribe())

        // Viewed-item counts from the shared stream are added only when they belong to this
        // section.
        subscriptions.add(SectionViewUsageTracker.itemsViewedEvents().filter {
            it.sectionId == section.sectionId
        }.doOnNext {
            sessionTracker.viewedItemCount = sessionTracker.viewedItemCount + it.count
        }.subscribe())
        // When a group item changes for the user, its id is passed to the paginator; items with a
        // null id are skipped.
        subscriptions.add(FlipboardManager.instance.user.eventBus.events().doOnNext {
            if (it is CurrentUser.ItemChangedMessage) {
                if (it.item.isGroup()) {
                    it.item.id?.run() {
                        paginator.onGroupChanged(this)
                    }
                }
            }
        }.subscribe())

        // This stream is tied to the content view. It shows an "updated" snackbar only when the
        // changed section is this one.
        subscriptions.add(Section.globalEventBus.events().on(contentView).filter {
            it is Section.GlobalEvent.Changed
        }.doOnNext {
            if (this.section == it.section) {
                showSnackbar(this.contentView, activity, R.string.section_updated_message, Snackbar.LENGTH_SHORT)
            }
        }.subscribe())

        // Any fetch on this section dismisses and clears the held snackbar on the main thread.
        subscriptions.add(section.itemEventBus.events().on(contentView).filter {
            it is Section.ItemEvent.FetchTriggered
        }.deliverOnMain().doOnNext {
            this.snackbar?.dismissIfShown()
            this.snackbar = null
        }.subscribe())
    }

    /**
     * If the view is still active, onHidden runs so a section-exit event is sent for the open
     * enter.
     */
    override fun onDestroy() {
        snackbar = null
        paginator.destroy()
        pager.viewTreeObserver?.removeOnGlobalLayoutListener(this.layoutListener)
        pager.removeOnPageStateListener(pageStateListener)
        for (next in this.subscriptions) {
            next.dispose()
        }
        this.subscriptions.clear()
        if (this.active) {
            onHidden()
        }
    }

    /**
     * Returns true for each menu id handled here and false for any other, so unknown items can be
     * handled elsewhere.
     */
    override fun onMenuItemClick(menuItem: MenuItem): Boolean {
        val itemId = menuItem.itemId
        var z = false

        when (itemId) {
            R.id.menu_scroll_to_top -> {
                resetToFirstPage(false)
                z = true
            }

            R.id.menu_flip -> {
                viewModelLazy.value.handleFlip(FeedActionContext(activity, section, "layout"), FlipActionInfo.ForSection(section))
                z = true
            }
            // For community sections, composing requires membership, a signed-in user and a
            // confirmed email. The first check that fails shows its prompt and returns true
            // without opening compose. A missing service skips the email check.
            R.id.menu_compose -> {
                createUsageEvent(section.usageData, "flip_compose").submit()
                if (section.isCommunity) {
                    val user = FlipboardManager.instance.user
                    val account = user.getAccount("flipboard")
                    val service = if (account == null) null else account.getUserService()
                    if (!section.meta.isMember()) {
                        JoinPrompt.show(activity, section, "flip_compose")
                        return true
                    } else if (user.isAnonymous) {
                        AccountPrompts.showLoginPrompt(activity, "post")
                        return true
                    } else if (service != null && !service.getConfirmedEmail()) {
                        AccountPrompts.showConfirmEmail(activity, section.sectionId, section.title, service.getEmail(), "post", "flip_compose")
                        return true
                    }
                }
                // The section refreshes only after a successful compose.
                ExternalLinkHelper.openFlipCompose(activity, section.meta.getProfileSectionLink(), section.sectionId, 20035) { _, resultCode, _ -> if (resultCode == Activity.RESULT_OK) refreshSection(section, false, false) }
                z = true
            }
            R.id.menu_search -> {
                SearchNavigator.create(null).open(activity, "search")
                z = true
            }
            R.id.menu_follow -> {
                // Follows the navigation section when one was given, otherwise the section shown
                // here.
                FlipboardManager.instance.user.toggleFollow(navSection ?: section, true, "layout", null, null)
                z = true
            }
            R.id.menu_section_options -> {
                showSectionOptions(activity, section)
                z = true
            }
            R.id.menu_section_info -> {
                SectionActionHelper.showSectionInfo(section, activity)
                z = true
            }
            R.id.menu_report -> {
                // The report opens only when the section has a remote id, but the item still
                // counts as handled.
                val mySectionID = section.remoteId
                if (mySectionID != null) {
                    SectionActionHelper.Reporting.report(activity, mySectionID, section.meta.getAuthorUsername(), section)
                }
                z = true
            }
            R.id.menu_view_profile -> {
                val profileSectionLink = section.meta.getProfileSectionLink()
                if (profileSectionLink != null) {
                    SectionActionHelper.openProfile(activity, profileSectionLink)
                }
                z = true
            }
            R.id.menu_density -> {
                val intent = Intent(activity, SettingsDensityActivity::class.java)
                intent.putExtra("extra_section_id", section.sectionId)
                activity.startActivity(intent)
                z = true
            }
        }

        return z
    }

    /**
     * Placeholder sections ignore the tap. Community sections open the board switcher. Magazines
     * open the info dialog when the toggle is on, and everything else opens the fast section
     * switcher.
     */
    private fun onInfoClicked() {
        if (section.isPlaceholder) {
            return
        }
        if (section.isCommunity) {
            openBoardSwitcher(activity, this.section, "fast_section_switcher")
            return
        }

        if (FeatureToggles.magazineInfoEnabled && this.section.isMagazine) {
            MagazineInfoDialog.newInstance(this.section).show(this.activity.supportFragmentManager, "Magazine Info")
        } else
            FastSectionSwitcher(this.activity, this.section, this.navSection, sectionLinks, this.linkClickHandler).show()
    }

    /**
     * Marks the view active and the paginator entered before tracking starts, then records time
     * spent for the current page.
     */
    private fun onShown() {
        this.active = true
        this.paginator.entered = true
        this.beginTracking()
        SectionTimeSpent.record(this.flipView.currentPageIndex, this.paginator.getFlipItemsOrEmpty())
    }

    /**
     * Ends tracking with navFrom, so the next enter reports the navigation source this controller
     * was created with.
     */
    private fun onHidden() {
        this.paginator.entered = false
        this.active = false
        this.endTracking(this.navFrom)
    }

    private fun beginTracking() {
        // Reports an enter only on the false-to-true change, so repeated calls while already
        // tracking do nothing.
        if (this.visibilityFlag.compareAndSet(false, true)) {
            this.sessionTracker.onSectionEnter(this.section, this.trackedNavFrom)
        }
    }

    private fun endTracking(nextNavFrom: String) {
        // Reports the exit with the old nav-from value, then stores the next one for the following
        // enter.
        if (this.visibilityFlag.compareAndSet(true, false)) {
            this.sessionTracker.onSectionExit(this.section, this.trackedNavFrom)
            this.trackedNavFrom = nextNavFrom
        }
    }

}
