package flipboard.activities

import flipboard.launch.AppTest
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LaunchActivityTest : AppTest() {
    @Test
    fun theLauncherOpensTheHomeSectionWithItsFirstPageOfItems() {
        start()
        assertTrue(screen.activity is SectionActivity)
        val texts = screen.texts()
        assertTrue(texts.toString(), "For You" in texts && "Tide pools reveal a hidden nursery" in texts)
    }
}
