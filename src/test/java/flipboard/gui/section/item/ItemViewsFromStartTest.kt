package flipboard.gui.section.item

import android.view.View
import android.widget.TextView
import flipboard.flip.FlipView
import flipboard.gui.FLStaticTextView
import flipboard.gui.section.HomeCarouselItemView
import flipboard.gui.section.ItemDetailActivity
import flipboard.launch.AppTest
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Item views on sections opened from the home section's switcher, as a person reaches them. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class ItemViewsFromStartTest : AppTest() {
    /** Starts the app, opens [title] from the home masthead's switcher and flips until a view of type [T] shows. */
    private inline fun <reified T : View> openAt(title: String, modern: Boolean = false): T {
        openFromHome(title, displayMode = if (modern) "Modern" else null)
        pageWhere(8) { find<T>() != null }
        return find<T>()!!
    }

    private fun assertShows(view: View, vararg expected: String) {
        val shown = views(view).mapNotNull { (it as? TextView)?.text?.toString() ?: (it as? FLStaticTextView)?.getText()?.toString() }.toList()
        expected.forEach { assertTrue("$it in $shown", it in shown) }
    }

    @Test
    fun samplerOpensFromTheHomeSwitcher() = assertShows(openAt<ImageItemViewPhone>("Sampler"), "Harbour lights at dusk")

    /** A board in the modern layout opens as a topic space: its favorite cover under the home carousel. */
    @Test
    fun boardCoverShowsHeroStoryboardCoverAndPostCardUnderTheHomeCarousel() {
        assertShows(openAt<HeroItemView>("Coast Stories", modern = true), "Coast Notes", "Ada Lane")
        assertShows(find<StoryboardCoverItemView>()!!, "Harbour Diary", "Ben Okafor")
        assertShows(find<PostVideoItemView>()!!, "Fog horns of the bay")
        assertTrue(find<HomeCarouselItemView>() != null)
    }

    @Test
    fun modernPostCard() = assertShows(openAt<PostItemView>("Coast Stories", modern = true), "Sailing lessons for beginners")

    @Test
    fun listCardShowsItsEntries() =
        assertShows(openAt<ListItemView>("Coast Stories"), "Tide times this week", "Monday: high water at 6:10")

    @Test
    fun roundUpListsItsStoriesAndOpensOne() {
        assertShows(openAt<RoundUpItemView>("Coast Stories", modern = true), "The week in the bay", "New ferry timetable")
        screen.tap("New ferry timetable")
        assertTrue(screen.activity is ItemDetailActivity)
    }

    @Test
    fun unknownItemGetsThePlaceholder() {
        openAt<FlipView>("Coast Stories")
        pageWhere(8) { views().any { it.id == flipboard.app.R.id.placeholderText } }
    }

    @Test
    fun numberedSectionNumbersItsPosts() =
        assertShows(openAt<PostItemEnumeratedView>("Top Stories"), "1", "Tide pools reveal a hidden nursery")
}
