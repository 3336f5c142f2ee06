package flipboard.activities

import flapserver.StandInServer
import flipboard.launch.Screen
import flipboard.launch.launch
import flipboard.service.FlapClient
import flipboard.service.SharedPreferencesProvider
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LaunchActivityTest {
    private val server = StandInServer.start()

    @After
    fun tearDown() = server.stop()

    @Test
    fun theLauncherOpensTheHomeSectionWithItsFirstPageOfItems() {
        SharedPreferencesProvider.sharedPreferences.edit().putString(FlapClient.PREF_BASE_URL, server.baseUrl()).commit()
        val screen = Screen(launch())
        screen.idle()
        assertTrue(screen.activity is SectionActivity)
        val texts = screen.texts()
        assertTrue(texts.toString(), "For You" in texts && "Tide pools reveal a hidden nursery" in texts)
    }
}
