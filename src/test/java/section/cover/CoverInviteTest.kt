/*
 * Runs the invite flow across two users in one test. As uid 1001 it opens the magazine's cover,
 * taps Invite and takes the link from the share chooser's text. It then restarts as uid 1002,
 * opens that link over the current screen, accepts, and checks the contributor list on the server.
 * The pending invite is cleared after each test, so it does not carry into the next.
 */
package section.cover

import android.content.Intent
import app.core.ExternalLinkHelper
import flipboard.launch.AppTest
import flipboard.service.FlipboardManager
import invites.InviteManager
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The magazine's owner (Ada, uid 1001) invites contributors from the cover of "mag_weekend". */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class CoverInviteTest : AppTest() {
    @After
    fun tearDown() = InviteManager.instance.clearPendingInvite()

    @Test
    fun theOwnersInviteLinkOpenedInTheAppMakesAContributor() {
        startAs("1001")
        ExternalLinkHelper.open(screen.activity, "mag_weekend", "test")
        screen.idle()
        // Waits for the user's flipboard account as well as the button before tapping.
        assertTrue(waitFor { "Invite" in screen.texts() && FlipboardManager.instance.user.getAccount("flipboard") != null })
        screen.tap("Invite")
        assertTrue(waitFor { screen.started.any { it.action == Intent.ACTION_CHOOSER } })
        // The shared text is taken from the EXTRA_INTENT of the last chooser started, and !! fails
        // the test if either extra is missing.
        val text = screen.started.last { it.action == Intent.ACTION_CHOOSER }.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT)!!
        // sent reads the server's recorded calls under its lock, so a reserveURL call made on a
        // server thread is seen.
        assertTrue(text, text.contains("https://flipboard.com/invite/") && sent { it.endpoint == "social/reserveURL" && it.uid == "1001" })
        // Ben (uid 1002) opens the shared link in the app, which shows the magazine's cover with the invite.
        startAs("1002")
        // The regex takes the invite link from the shared text up to the first whitespace.
        screen.open(Regex("https://flipboard.com/invite/\\S+").find(text)!!.value)
        assertTrue(waitFor { "Accept invite" in screen.texts() })
        screen.tap("Accept invite")
        // Asks the server directly through the app's API client and blocks for the first reply, so
        // membership is checked on the server and not only in the cover's text.
        fun contributors() = FlipboardManager.instance.flapClient.api.getMagazineContributors("mag_weekend").blockingFirst().contributors.map { it.userid }
        assertTrue(waitFor { "1002" in contributors() && "You're a contributor" in screen.texts() })
    }
}
