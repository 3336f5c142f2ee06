/*
 * Starts the app from its launcher and checks that it lands on the home section showing its first
 * page of items. The second test walks a fixed list of taps into a profile's settings, calling
 * screen.ready() after each tap before the next. It then checks the stored display mode and
 * another settings entry, and goes back to the home section to flip.
 */
package flipboard.activities

import flipboard.launch.AppTest
import flipboard.service.FlipboardManager
import flipboard.service.SharedPreferencesProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
class LaunchActivityTest : AppTest() {
    @Test
    fun theLauncherOpensTheHomeSectionWithItsFirstPageOfItems() {
        start()
        assertTrue(screen.activity is SectionActivity)
        val texts = screen.texts()
        assertTrue(texts.toString(), "For You" in texts && "Tide pools reveal a hidden nursery" in texts)
    }

    /** The start command's steps: into the settings from the profile, an entry further down, then back to the home section to flip. */
    @Test
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    fun theStepsGoIntoTheSettingsAndBackToFlip() {
        startAs("1001")
        // The list is tapped in the order written, so Display mode is tapped twice before Modern
        // is picked.
        listOf("For You", "Notes", "Ada Lane", "Settings", "Display mode", "Display mode", "Modern").forEach { screen.tap(it); screen.ready() }
        // The choice is stored in lowercase under PREF_DISPLAY_MODE.
        assertEquals("modern", SharedPreferencesProvider.getAppPreferences().getString(FlipboardManager.PREF_DISPLAY_MODE, null))
        screen.back()
        screen.tap("Content cache")
        assertTrue(screen.texts().toString(), "Internal storage" in screen.texts())
        // Five backs, each followed by screen.ready(), unwind to the home section's first page.
        repeat(5) { screen.back(); screen.ready() }
        assertTrue(screen.texts().toString(), "Tide pools reveal a hidden nursery" in screen.texts())
        // One flip moves to the next page, where the next home item shows.
        screen.flip()
        assertTrue(screen.texts().toString(), "Weekend Reads" in screen.texts())
    }
}
