/*
 * Shows one section, found through findOrCreateSection from the "extra_section_id" extra, or the
 * user's first section when there is none. A storyboard section gets a PackageFeedView and a
 * profile gets a ProfileBoardLayout. Every other section gets a SectionViewController, whose state
 * is saved under STATE_PRESENTER; the controller is rebuilt with subtopic links once the section's
 * metadata has subsections. The lifecycle methods switch the controller's content on and off, and
 * onDestroy disposes both subscriptions and tears down whichever view was built.
 */
package flipboard.activities

import android.content.Context
import android.content.Intent
import android.os.Bundle
import flipboard.gui.board.ProfileBoardLayout
import flipboard.gui.section.ItemEventHandler
import flipboard.model.toValidSectionLink
import flipboard.gui.section.SectionViewController
import flipboard.service.FlipboardManager

/**
 * The section screen: hosts a [SectionViewController] for one of the user's sections, keeps its saved
 * state across recreation and tells it when it is shown or hidden.
 */
class SectionActivity : FlipboardActivity() {
    /**
     * Only assigned on the controller path. The storyboard and profile paths return before it, so
     * every lifecycle method checks isInitialized first.
     */
    lateinit var presenter: SectionViewController
    private var profilePage: ProfileBoardLayout? = null
    private var itemEvents: io.reactivex.rxjava3.disposables.Disposable? = null
    private var subsections: io.reactivex.rxjava3.disposables.Disposable? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val user = FlipboardManager.instance.user
        // A null section id extra falls back to the user's first section.
        val section = intent.getStringExtra(EXTRA_SECTION_ID)?.let { user.findOrCreateSection(it, null, null, null, null, false) } ?: user.sections.first()
        val navFrom = intent.getStringExtra(EXTRA_NAV_FROM) ?: "launch"
        // A package (storyboard) section is a list of its notes rather than flip pages.
        if (section.feedType == "storyboard") return setContentView(feed.PackageFeedView(this, section))
        flipboard.history.HistoryHelper.record(section.title)
        // Returning here leaves presenter uninitialized; profilePage takes its place for
        // onDestroy.
        if (section.isProfile) return showProfile(section, navFrom)
        // The modern layout shows a board as a topic space: its favorite cover first, under the home carousel.
        val modern = FlipboardManager.instance.isModernLayout
        // The controller starts with visible = false, and onResume makes its content active
        // through setContentActive(true, false).
        presenter = SectionViewController(navFrom, originSection = null, item = null, isMagazine = section.isMagazine, initialSection = section,
                showHeader = true, allowRefresh = true, isSpecial = false, paginatorFlag = false, fromBoard = modern && section.isBoard, visible = false, activity = this)
        setContentView(presenter.contentView)
        // The bundle is the one onSaveInstanceState stored under STATE_PRESENTER, and it is null
        // on a first creation.
        presenter.onCreate(savedInstanceState?.getBundle(STATE_PRESENTER))
        // A topic's subtopics come with its first page: the section is then shown again with them.
        if (section.meta.subsections != null) showSubsections(section, navFrom)
        else subsections = flipboard.service.Section.eventBus.events().filter { it.section === section && section.meta.subsections != null }.take(1)
                .observeOn(io.reactivex.rxjava3.android.schedulers.AndroidSchedulers.mainThread()).subscribe { showSubsections(section, navFrom) }
        // Feedback on what the user did to an item, from the screen in front only: toasts, and the muted-source dialog with its undo.
        itemEvents = user.itemEventBus.events().observeOn(io.reactivex.rxjava3.android.schedulers.AndroidSchedulers.mainThread())
                .filter { lifecycle.currentState.isAtLeast(androidx.lifecycle.Lifecycle.State.RESUMED) }
                .subscribe(ItemEventHandler(presenter.contentView, this, user))
    }

    /** The section with its subtopics: its header bar and its fast switcher list them, and the one picked opens. */
    private fun showSubsections(section: flipboard.service.Section, navFrom: String) {
        // The first controller's state is read before onDestroy so that the replacement can start
        // from it.
        val state = presenter.saveState
        presenter.onDestroy()
        // Subsections whose toValidSectionLink is null are dropped by mapNotNull. A tapped link
        // navigates with the nav source "subsection".
        presenter = SectionViewController(navFrom, navSection = section, originSection = null, item = null, isMagazine = false, initialSection = section,
                sectionLinks = section.meta.subsections.mapNotNull { it.toValidSectionLink() },
                linkClickHandler = { flipboard.gui.section.SectionLinkNavigator.from(it).navigate(this, "subsection") },
                showHeader = true, allowRefresh = true, isSpecial = false, paginatorFlag = false, visible = false, activity = this)
        setContentView(presenter.contentView)
        presenter.onCreate(state)
        // The new controller is also created hidden, so it is made active only if the screen is
        // already resumed. Otherwise the next onResume activates it.
        presenter.setContentActive(lifecycle.currentState.isAtLeast(androidx.lifecycle.Lifecycle.State.RESUMED), false)
    }

    /**
     * A profile is shown as the profile page: the user's own, or another user's with that user's
     * header, counts and magazines. The user's account and magazines are reloaded; the page follows
     * them through the user's events.
     */
    private fun showProfile(section: flipboard.service.Section, navFrom: String) {
        // The uid is the remote id with "flipboard/user/" removed; a remote id without that prefix
        // is passed unchanged.
        val page = ProfileBoardLayout(this, uid = section.remoteId.removePrefix("flipboard/user/"))
        val user = FlipboardManager.instance.user
        // Another user's profile binds its header to the section. The user's own profile refreshes
        // the account instead, and only when signed in.
        if (section.remoteId != "flipboard/user/" + user.uid) page.profileHeaderView.bindSection(section) else if (!user.isLoggedOut()) user.refreshAccount()
        setContentView(page)
        profilePage = page
        if (!user.isLoggedOut()) user.syncMagazines()
        // Paired with onLeave in onDestroy.
        page.onEnter(section.remoteId, navFrom)
    }

    override fun onResume() {
        super.onResume()
        // The check is needed because storyboard and profile screens have no controller to
        // activate.
        if (::presenter.isInitialized) presenter.setContentActive(true, false)
    }

    override fun onPause() {
        if (::presenter.isInitialized) presenter.setContentActive(false, false)
        super.onPause()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Only the controller's state is saved; storyboard and profile screens store nothing here.
        if (::presenter.isInitialized) outState.putBundle(STATE_PRESENTER, presenter.saveState)
    }

    override fun onDestroy() {
        itemEvents?.dispose()
        subsections?.dispose()
        // profilePage is non-null only on the profile path, so only that path gets onLeave.
        profilePage?.onLeave()
        if (::presenter.isInitialized) presenter.onDestroy()
        super.onDestroy()
    }

    companion object {
        private const val STATE_PRESENTER = "section_presenter"
        const val EXTRA_SECTION_ID = "extra_section_id"
        const val EXTRA_NAV_FROM = "extra_nav_from"

        /**
         * A null sectionId makes onCreate open the user's first section.
         */
        fun createIntent(context: Context, sectionId: String?, navFrom: String): Intent =
                Intent(context, SectionActivity::class.java).putExtra(EXTRA_SECTION_ID, sectionId).putExtra(EXTRA_NAV_FROM, navFrom)
    }
}
