/*
 * Checks that flipping pages while a full-page ad's brand-safety check is pending cancels that
 * check, so the ad lands on one page only. The sponsored section opens with consent required but
 * unanswered, so ad requests are held back while pages are built. The test then answers consent
 * and runs main-looper tasks one at a time: first until a new ad request is counted, then until a
 * marker posted behind the network answer has run. This leaves the check queued but not yet run
 * when the flips arrive. Last, it visits pages 0 to 7 to find where the ad shows.
 */
package flipboard.gui.section

import android.content.SharedPreferences
import android.os.Handler
import android.os.Looper
import flipboard.consent.ConsentHelper
import flipboard.flip.FlipView
import flipboard.launch.AppTest
import flipboard.service.AdManager
import flipboard.service.SharedPreferencesProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The full-page ad's brand-safety check in "Sponsored Picks", cancelled by a flip. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class BrandSafetyFlipTest : AppTest() {
    /**
     * Hands the preference edits, applied through a SharedPreferences.Editor receiver, to
     * openFromHome along with the section's title.
     */
    private fun openSponsored(settings: SharedPreferences.Editor.() -> Unit) {
        openFromHome("Sponsored Picks", settings)
    }

    /**
     * Throws if no FlipView is in the current views.
     */
    private fun pager() = find<FlipView>()!!

    @Test
    fun flipDuringBrandSafetyCheckCancelsItAndTheAdGoesLater() {
        // Ads wait for the consent answer, so they arrive while the feed is on screen.
        openSponsored { putBoolean(ConsentHelper.PREF_CONSENT_REQUIRED, true).putBoolean(ConsentHelper.PREF_CONSENT_ANSWERED, false) }
        // Sets page 6 again on each try until the pager reports it, which only succeeds once at
        // least seven pages exist.
        assertTrue(waitFor { find<FlipView>()?.setCurrentPage(6, false); find<FlipView>()?.currentPageIndex == 6 })
        pager().setCurrentPage(1, false)
        // A few idle passes let the flip back to page 1 settle before the request count is taken.
        repeat(4) { screen.idle() }
        // A lambda, so each call counts the requests AdManager has recorded so far.
        val asked = { AdManager.requests.count { it == "sponsored" } }
        val before = asked()
        // The user answers the consent question (as its dialog does); the ads are asked for on the main thread.
        SharedPreferencesProvider.sharedPreferences.edit().putBoolean(ConsentHelper.PREF_CONSENT_ANSWERED, true).commit()
        ConsentHelper.consentReady.post(Unit)
        val looper = shadowOf(Looper.getMainLooper())
        // Steps one task at a time and stops at the first new sponsored request, within 500 tasks,
        // so later queued work is not run ahead of time.
        repeat(500) { if (asked() == before) looper.runOneTask() }
        // The network's answer comes next: it starts the check, which is still to run when the flips come.
        var answered = false
        // The marker is queued behind the work already posted, so stepping until it runs handles
        // the network's answer without going past it.
        Handler(Looper.getMainLooper()).post { answered = true }
        repeat(500) { if (!answered) looper.runOneTask() }
        // The flips to pages 2 and 3 each start a check of the full-page ad for page 3; the flip to 4 cancels
        // them and checks page 4: one ad page, at 4 (uncancelled checks would each add one).
        (2..4).forEach { pager().setCurrentPage(it, false) }
        screen.idle()
        // Visits each page and keeps the indices whose texts include the full-page ad, so an ad
        // from an uncancelled check would show as an extra index.
        val adPages = (0..7).filter { page -> pager().setCurrentPage(page, false); screen.idle(); "House ad: fullpage" in screen.texts() }
        assertEquals(listOf(4), adPages)
    }
}
