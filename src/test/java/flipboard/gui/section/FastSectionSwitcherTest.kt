package flipboard.gui.section

import android.view.View
import android.view.ViewGroup
import flapserver.StandInServer
import flipboard.activities.SectionActivity
import flipboard.launch.Screen
import flipboard.launch.launch
import flipboard.service.FlapClient
import flipboard.service.FlipboardManager
import flipboard.service.SharedPreferencesProvider
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import toggles.FeatureToggles

/** The fast section switcher, opened from a section's masthead, on the stand-in server. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class FastSectionSwitcherTest {
    private val server = StandInServer.start()
    private lateinit var screen: Screen

    @Before
    fun setUp() {
        SharedPreferencesProvider.sharedPreferences.edit().putString(FlapClient.PREF_BASE_URL, server.baseUrl())
                .putBoolean(FeatureToggles.PREF_MAGAZINE_INFO, false).commit()
        screen = Screen(launch())
        screen.idle()
    }

    @After
    fun tearDown() = server.stop()

    private fun views(root: View): Sequence<View> = generateSequence(listOf(root)) { level ->
        level.flatMap { (it as? ViewGroup)?.let { g -> (0 until g.childCount).map(g::getChildAt) } ?: emptyList() }.takeIf { it.isNotEmpty() }
    }.flatten()

    /** Opens the section on its own screen and taps its masthead. */
    private fun openSwitcher(remoteId: String, title: String) {
        val intent = SectionActivity.createIntent(RuntimeEnvironment.getApplication(), remoteId, "test")
        screen.activity = Robolectric.buildActivity(SectionActivity::class.java, intent).setup().get()
        // The page and its header come once the server answered: wait for them a little.
        waitUntil { views(screen.activity.window.decorView).any { it is androidx.appcompat.widget.Toolbar && it.isShown } && title in screen.texts() }
        views(screen.activity.window.decorView).filterIsInstance<SectionHeaderView>().first { it.isShown }.titleView.performClick()
        // The rows come from the server: wait for them a little.
        waitUntil { views(sheet()).any { it is androidx.recyclerview.widget.RecyclerView && it.childCount > 0 } }
    }

    /** Lets the app's background requests reach the server and come back, for up to a few seconds. */
    private fun waitUntil(test: () -> Boolean) {
        repeat(60) { if (test()) return; Thread.sleep(50); screen.idle() }
    }

    private fun sheet() = ShadowDialog.getLatestDialog().window!!.decorView

    @Test
    fun boardRowsListItsSourcesAndOpenOne() {
        openSwitcher("board_science", "Science Board")
        assertTrue(screen.texts().toString(), screen.texts().containsAll(listOf("Science Board", "Sources in this board", "Technology")))
        screen.tap("Technology")
        assertEquals("technology", (screen.activity as SectionActivity).intent.getStringExtra(SectionActivity.EXTRA_SECTION_ID))
    }

    @Test
    fun addingASourceFromSearchUpdatesTheBoard() {
        openSwitcher("board_science", "Science Board")
        screen.tap("Add sources")
        screen.tap("Search for more topics")
        screen.type("Spa")
        waitUntil { "Space" in screen.texts() }
        screen.tap("Space")
        waitUntil { "Space" in screen.texts() }
        assertTrue(server.calls.any { it.endpoint == "flipboard/updateBoard" && it.param("addSection") == "space" })
        assertTrue(screen.texts().toString(), screen.texts().containsAll(listOf("Technology", "Space")))
    }

    @Test
    fun removingASourceUpdatesTheBoard() {
        openSwitcher("board_science", "Science Board")
        waitUntil { "Technology" in screen.texts() }
        views(sheet()).first { it.id == flipboard.app.R.id.list_item_action && it.isShown }.performClick()
        val removed = { synchronized(server) { server.calls.any { it.endpoint == "flipboard/updateBoard" && it.param("removeSection") == "technology" } } }
        waitUntil { removed() && "Technology" !in screen.texts() }
        assertTrue(removed())
        assertFalse(screen.texts().toString(), "Technology" in screen.texts())
    }

    @Test
    fun magazineRowsListItsContributors() {
        openSwitcher("mag_weekend", "Weekend Reads")
        waitUntil { "Ada Lane" in screen.texts() }
        assertTrue(screen.texts().toString(), "Ada Lane" in screen.texts())
    }

    @Test
    fun followButtonFollowsTheTopic() {
        openSwitcher("technology", "Technology")
        screen.tap("Follow")
        assertTrue(FlipboardManager.instance.user.getSectionById("technology") != null)
    }

    @Test
    fun overflowMenuOffersTheSectionsActions() {
        openSwitcher("technology", "Technology")
        screen.tap(screen.activity.getString(flipboard.app.R.string.more_options))
        screen.tap(screen.activity.getString(flipboard.app.R.string.options_follow))
        assertTrue(FlipboardManager.instance.user.getSectionById("technology") != null)
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
    }
}
