/*
 * Checks how the ad network's house ads are placed in "Sponsored Picks": a native ad merged into a
 * page with other items, a custom-template ad with its companion page right after it, the
 * placement usage events, an MRAID ad removed once flipped past, a full-page ad page with no
 * toolbar, and a tap on a sponsored storyboard. Pages are walked with pageWhere and showPage, and
 * flipTo wraps pageWhere with a check for a view type.
 */
package flipboard.gui.section

import android.view.View
import androidx.appcompat.widget.Toolbar
import flipboard.ads.AdNetwork
import flipboard.gui.section.item.AdItemView
import flipboard.gui.section.item.MraidAdItemView
import flipboard.gui.section.item.NativeAdItemView
import flipboard.gui.section.item.SponsoredStoryboardItemView
import flipboard.launch.AppTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The house ads of the ad network stand-in, placed in "Sponsored Picks" opened from the home switcher. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class InFeedAdsTest : AppTest() {
    private fun openSponsored() {
        openFromHome("Sponsored Picks")
    }

    /** Flips page by page from the first until a view of type [T] shows; its page index. */
    private inline fun <reified T : View> flipTo(): Int = pageWhere { find<T>() != null }

    @Test
    fun nativeAdIsMergedIntoAOneItemPage() {
        openSponsored()
        flipTo<NativeAdItemView>()
        val texts = screen.texts()
        // More than one item view on the page shows the ad shares it with feed items.
        assertTrue(texts.toString(), "House ad: native" in texts && views().filterIsInstance<flipboard.gui.section.item.FeedItemView2>().count() > 1)
    }

    @Test
    fun customTemplateAdHasItsCompanionPageAfterIt() {
        openSponsored()
        // The pages in order, read in one pass: other ads placed meanwhile may move both pages.
        assertTrue(waitFor {
            (0 until 14).map { showPage(it); screen.texts() }.zipWithNext().any { (ad, next) -> "House ad: collection" in ad && "House ad: companion" in next }
        })
    }

    @Test
    fun eachAdPlacementEventCarriesItsAdsPageAndPosition() {
        openSponsored()
        pageWhere { "House ad: companion" in screen.texts() }
        // The newest ad_placement event for the given ad id, read while holding the server's lock.
        fun placed(adId: String) = synchronized(server) { server.usageEvents.lastOrNull { it["event_action"].asString == "ad_placement" && it["ad_id"]?.asString == adId } }
        assertTrue(waitFor { placed("sponsored-collection-companion") != null })
        // The first ad's drift counts the pages before it, less the one it waits for.
        val native = placed("sponsored-native")!!
        // For example, a native ad placed on page 3 has a drift of 2.
        assertEquals(native["page_num"].asInt - 1, native["drift"].asInt)
        val companion = placed("sponsored-collection-companion")!!
        // The companion sits one page after the collection ad, in position 1 and with no drift; a
        // collection on page 5 puts its companion on page 6.
        assertEquals(listOf(placed("sponsored-collection")!!["page_num"].asInt + 1, 1, 0), listOf("page_num", "position", "drift").map { companion[it].asInt })
    }

    @Test
    fun mraidAdShowsItsViewAndGoesOnceFlippedPast() {
        openSponsored()
        val page = flipTo<MraidAdItemView>()
        // The last ad placed keeps its page: the full-page ad comes after the MRAID ad first.
        pageWhere { "House ad: fullpage" in screen.texts() }
        // Retried until, after moving to four pages past the MRAID ad, none of the pages up to one
        // past it shows an MRAID view.
        assertTrue(waitFor { showPage(page + 4); (0..page + 1).none { showPage(it); find<MraidAdItemView>() != null } })
    }

    @Test
    fun fullPageAdShowsAnAdPageWithoutHeader() {
        openSponsored()
        flipTo<AdItemView>()
        assertTrue(screen.texts().toString(), "House ad: fullpage" in screen.texts())
        // The full-page ad's page has no toolbar anywhere inside it.
        assertNull(find<Toolbar>(find<AdSectionPage>()!!))
    }

    @Test
    fun tapOnSponsoredStoryboardReachesTheCustomTemplateAd() {
        // The click list is cleared first, so earlier clicks cannot satisfy the check.
        AdNetwork.clicks.clear()
        openFromHome("Partner Stories", displayMode = "Modern")
        flipTo<SponsoredStoryboardItemView>()
        screen.tap("House ad: storyboard")
        // The storyboard's tap reaches the network as a click on the collection ad.
        assertTrue(AdNetwork.clicks.toString(), waitFor { "collection" in AdNetwork.clicks })
    }
}
