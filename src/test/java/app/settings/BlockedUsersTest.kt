/*
 * Follows the path from a magazine's menu to the owner's profile, then its settings and the
 * blocked-users list. It checks that the list comes from the server and that unblocking sends
 * social/unblock with the user's id.
 */
package app.settings

import flipboard.activities.SectionActivity
import flipboard.launch.AppTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Blocked users, reached through the profile page's settings button. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h3000dp-xhdpi")
class BlockedUsersTest : AppTest() {
    @Test
    fun blockedUsersComeFromTheServerAndAreUnblockedThere() {
        start()
        screen.activity.startActivity(SectionActivity.createIntent(screen.activity, "mag_weekend", "test"))
        // The menu entry may not work yet when the title shows, so the menu call is retried inside
        // waitFor until it succeeds.
        assertTrue(waitFor { "Weekend Reads" in screen.texts() && runCatching { screen.menu("menu_view_profile") }.isSuccess })
        assertTrue(waitFor { "Settings" in screen.texts() })
        screen.tap("Settings")
        screen.tap("Blocked users")
        assertTrue(waitFor { "Ben Okafor" in screen.texts() })
        // The unblock control is found by its label, which includes the person's name.
        screen.tap("Unblock Ben Okafor")
        assertTrue(sent { it.endpoint == "social/unblock" })
        // params maps each name to a list of values, so the id is compared as a one-element list.
        assertEquals(listOf("1002"), server.calls.last { it.endpoint == "social/unblock" }.params["serviceUserid"])
    }
}
