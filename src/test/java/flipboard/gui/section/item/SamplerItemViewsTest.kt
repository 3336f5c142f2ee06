package flipboard.gui.section.item

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import flipboard.activities.SectionActivity
import flipboard.gui.FLStaticTextView
import flipboard.launch.AppTest
import flipboard.service.FlipboardManager
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Each kind of item of the stand-in's "sampler" section, shown by the view the section adapter makes for it. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class SamplerItemViewsTest : AppTest() {
    /** Starts the app, opens the sampler section (as the switcher would) and flips until a view of type [T] is shown. */
    private inline fun <reified T : View> openSamplerAt(discoGrid: Boolean = false): T {
        start { putBoolean(FlipboardManager.PREF_DISCO_MOD_GRID, discoGrid) }
        screen.activity.startActivity(SectionActivity.createIntent(screen.activity, "sampler", "test"))
        screen.idle()
        pageWhere(12) { find<T>() != null }
        return find<T>()!!
    }

    private fun texts(view: View): List<String> = when {
        !view.isShown -> emptyList()
        view is TextView -> listOf(view.text.toString())
        view is FLStaticTextView -> listOf(view.getText().toString())
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    /** Waits for the image loader to set the image fetched from the stand-in server. */
    private fun loaded(image: ImageView): Boolean {
        repeat(40) {
            if (image.drawable != null) return true
            Thread.sleep(50)
            screen.idle()
        }
        return false
    }

    private fun assertShows(view: View, vararg expected: String) {
        val shown = texts(view)
        expected.forEach { text -> assertTrue("$text in $shown", shown.any { it.contains(text) }) }
    }

    @Test
    fun imageItemShowsItsFullPageImageWithOverlay() {
        val view = openSamplerAt<ImageItemViewPhone>()
        assertShows(view, "Harbour lights at dusk")
        val fullPage = find<ImageItemView>(view)!!
        assertShows(fullPage, "Harbour lights")
        assertTrue(loaded(find<ImageView>(fullPage)!!))
    }

    @Test
    fun audioItem() = assertShows(openSamplerAt<AudioView>(), "Tide tables, episode 12", "Harbour Radio")

    @Test
    fun sectionLinkItem() = assertShows(openSamplerAt<SectionLinkItemView>(), "Technology", "Gadgets, code and the people who make them")

    @Test
    fun videoItemShowsTitleAndDuration() = assertShows(openSamplerAt<VideoItemView>(), "Kelp forests from below", "video.example", "01:35")

    @Test
    fun albumItem() = assertShows(openSamplerAt<AlbumItemView>(), "Lighthouses of the north coast")

    @Test
    fun storyboardItem() = assertShows(openSamplerAt<StoryboardItemView>(), "The coast this week", "Storm season starts early")

    @Test
    fun magazineCarousel() = assertShows(openSamplerAt<MagazineCarouselView>(), "Weekend Reads", "Science Board")

    @Test
    fun discoveryModuleCarousel() =
        assertShows(openSamplerAt<DiscoveryModuleCarousel>(), "Explore the coast", "Stories picked for you", "Rock pools at low tide")

    @Test
    fun discoveryModuleGridShowsFourTiles() =
        assertShows(openSamplerAt<DiscoveryModuleGrid>(discoGrid = true), "Explore the coast", "Rock pools at low tide", "Oysters make a comeback")

    @Test
    fun tileShowsItemWithImage() {
        val tile = openSamplerAt<TileItemView>()
        assertShows(tile, "Rock pools at low tide", "Mara Cole", "Where to look and what you may find.")
        assertNotNull(tile.imageView)
        assertTrue(loaded(tile.imageView))
    }
}
