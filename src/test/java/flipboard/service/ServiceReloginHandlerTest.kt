/*
 * Starts the app as uid 1003, writes a post from the compose menu item and sends it, then expects
 * the app to open ServiceLoginActivity with "flipboard" as its service extra.
 */
package flipboard.service

import flipboard.activities.ServiceLoginActivity
import flipboard.launch.AppTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** A post whose service login expired asks the user to sign in to that service again. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class ServiceReloginHandlerTest : AppTest() {
    @Test
    fun anExpiredLoginOpensTheServiceLogin() {
        // Signed in as Cy, whose flipboard login the server says expired.
        startAs("1003")
        assertTrue(waitFor { "For You" in screen.texts() })
        // menu looks for menu_compose in a shown Toolbar or hands it to the activity. type then
        // fills the focused text field, or else the first one shown.
        screen.menu("menu_compose")
        screen.type("Low tide tonight")
        screen.tap("Post")
        assertTrue(waitFor { screen.activity is ServiceLoginActivity })
        assertEquals("flipboard", screen.activity.intent.getStringExtra("service"))
    }
}
