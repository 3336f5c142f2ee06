package flipboard.activities

import android.content.Context
import android.content.Intent
import android.os.Bundle
import flipboard.gui.section.ItemEventHandler
import flipboard.gui.section.SectionViewController
import flipboard.service.FlipboardManager

/**
 * The section screen: hosts a [SectionViewController] for one of the user's sections, keeps its saved
 * state across recreation and tells it when it is shown or hidden.
 */
class SectionActivity : FlipboardActivity() {
    lateinit var presenter: SectionViewController
    private var itemEvents: io.reactivex.rxjava3.disposables.Disposable? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val user = FlipboardManager.instance.user
        val section = intent.getStringExtra(EXTRA_SECTION_ID)?.let { user.findOrCreateSection(it, null, null, null, null, false) } ?: user.sections.first()
        val navFrom = intent.getStringExtra(EXTRA_NAV_FROM) ?: "launch"
        // A package (storyboard) section is a list of its notes rather than flip pages.
        if (section.feedType == "storyboard") return setContentView(feed.PackageFeedView(this, section))
        presenter = SectionViewController(navFrom, originSection = null, item = null, isMagazine = section.isMagazine, initialSection = section,
                showHeader = true, allowRefresh = true, isSpecial = false, paginatorFlag = false, visible = false, activity = this)
        setContentView(presenter.contentView)
        presenter.onCreate(savedInstanceState?.getBundle(STATE_PRESENTER))
        // Feedback on what the user did to an item: toasts, and the muted-source dialog with its undo.
        itemEvents = user.itemEventBus.events().observeOn(io.reactivex.rxjava3.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(ItemEventHandler(presenter.contentView, this, user))
    }

    override fun onResume() {
        super.onResume()
        if (::presenter.isInitialized) presenter.setContentActive(true, false)
    }

    override fun onPause() {
        if (::presenter.isInitialized) presenter.setContentActive(false, false)
        super.onPause()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        if (::presenter.isInitialized) outState.putBundle(STATE_PRESENTER, presenter.saveState)
    }

    override fun onDestroy() {
        itemEvents?.dispose()
        if (::presenter.isInitialized) presenter.onDestroy()
        super.onDestroy()
    }

    companion object {
        private const val STATE_PRESENTER = "section_presenter"
        const val EXTRA_SECTION_ID = "extra_section_id"
        const val EXTRA_NAV_FROM = "extra_nav_from"

        fun createIntent(context: Context, sectionId: String?, navFrom: String): Intent =
                Intent(context, SectionActivity::class.java).putExtra(EXTRA_SECTION_ID, sectionId).putExtra(EXTRA_NAV_FROM, navFrom)
    }
}
