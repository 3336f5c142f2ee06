package flipboard.activities

import flipboard.launch.Screen
import flipboard.launch.launch
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LaunchActivityTest {
    @Test
    fun theLauncherStartsLaunchActivityWithTheAppsToolbar() {
        val screen = Screen(launch())
        assertTrue(screen.activity is LaunchActivity)
        assertTrue(screen.texts().toString(), "Flipboard" in screen.texts())
    }
}
