/*
 * Opens sections from the home section's switcher and checks that each kind of item is shown by
 * its own view class, with its texts and, where needed, a loaded image. cases pairs a section and
 * layout with a view test and the expected texts. eachItemIsShownByItsView groups the cases so
 * that each section and layout is opened only once. It then pages until a matching view appears.
 * texts collects the strings of a view's subtree, from both TextView and FLStaticTextView.
 */
package flipboard.gui.section.item

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import flipboard.gui.FLStaticTextView
import flipboard.gui.section.HomeCarouselItemView
import flipboard.gui.section.ItemDetailActivity
import flipboard.launch.AppTest
import flipboard.service.FlipboardManager
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Item views on sections opened from the home section's switcher, as a person reaches them. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class ItemViewsFromStartTest : AppTest() {
    /** An item view of [section] (in the modern layout or with the discovery grid where set): the texts it shows, and its image once loaded. */
    private class Case(val section: String, val view: (View) -> Boolean, vararg val texts: String,
                       val modern: Boolean = false, val grid: Boolean = false, val image: Boolean = false)

    /**
     * Order matters within a section: each case pages forward from where the case before it left
     * the pager.
     */
    private val cases = listOf(
        Case("Sampler", { it is ImageItemView }, "Harbour lights", image = true),
        Case("Sampler", { it is AudioView }, "Tide tables, episode 12", "Harbour Radio"),
        Case("Sampler", { it is SectionLinkItemView }, "Technology", "Gadgets, code and the people who make them"),
        Case("Sampler", { it is VideoItemView }, "Kelp forests from below", "video.example", "01:35"),
        Case("Sampler", { it is AlbumItemView }, "Lighthouses of the north coast"),
        Case("Sampler", { it is StoryboardItemView }, "The coast this week", "Storm season starts early"),
        Case("Sampler", { it is MagazineCarouselView }, "Weekend Reads", "Science Board"),
        Case("Sampler", { it is DiscoveryModuleCarousel }, "Explore the coast", "Stories picked for you", "Rock pools at low tide"),
        Case("Sampler", { it is TileItemView }, "Rock pools at low tide", "Mara Cole", "Where to look and what you may find.", image = true),
        Case("Sampler", { it is DiscoveryModuleGrid }, "Explore the coast", "Rock pools at low tide", "Oysters make a comeback", grid = true),
        // A board in the modern layout opens as a topic space: its favorite cover under the home carousel.
        Case("Coast Stories", { it is HeroItemView }, "Coast Notes", "Ada Lane", modern = true),
        Case("Coast Stories", { it is StoryboardCoverItemView }, "Harbour Diary", "Ben Okafor", modern = true),
        Case("Coast Stories", { it is PostVideoItemView }, "Fog horns of the bay", modern = true),
        Case("Coast Stories", { it is HomeCarouselItemView }, modern = true),
        Case("Coast Stories", { it is PostItemView }, "Sailing lessons for beginners", modern = true),
        Case("Coast Stories", { it is ListItemView }, "Tide times this week", "Monday: high water at 6:10"),
        // An item of a kind without a card of its own.
        Case("Coast Stories", { it.id == flipboard.app.R.id.placeholderText }),
        Case("Top Stories", { it is PostItemEnumeratedView }, "1", "Tide pools reveal a hidden nursery"),
    )

    /**
     * Sets the discovery-grid preference and, for the modern layout, the "Modern" display mode
     * before opening the section.
     */
    private fun open(title: String, modern: Boolean = false, grid: Boolean = false) =
        openFromHome(title, { putBoolean(FlipboardManager.PREF_DISCO_MOD_GRID, grid) }, displayMode = if (modern) "Modern" else null)

    /**
     * Walks the view's subtree and keeps the text of each TextView or FLStaticTextView, dropping
     * all other views.
     */
    private fun texts(view: View) = views(view).mapNotNull { (it as? TextView)?.text?.toString() ?: (it as? FLStaticTextView)?.getText()?.toString() }.toList()

    @Test
    fun eachItemIsShownByItsView() = cases.groupBy { Triple(it.section, it.modern, it.grid) }.forEach { (opened, group) ->
        open(opened.first, opened.second, opened.third)
        group.forEach { case ->
            pageWhere(12) { views().any(case.view) }
            val view = views().first(case.view)
            // The check ignores order and extra texts; a case with no texts, such as the carousel,
            // only checks that the view exists.
            assertTrue("${case.texts.toList()} in ${texts(view)}", texts(view).containsAll(case.texts.toList()))
            // Only the first ImageView in the case's view must get a drawable.
            if (case.image) assertTrue(waitFor { views(view).filterIsInstance<ImageView>().first().drawable != null })
        }
    }

    @Test
    fun roundUpListsItsStoriesAndOpensOne() {
        open("Coast Stories", modern = true)
        pageWhere(8) { "The week in the bay" in screen.texts() }
        screen.tap("New ferry timetable")
        assertTrue(screen.activity is ItemDetailActivity)
    }
}
