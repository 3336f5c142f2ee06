package section.cover

import android.content.Intent
import app.core.ExternalLinkHelper
import flipboard.launch.AppTest
import flipboard.service.FlipboardManager
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The magazine's owner (Ada, uid 1001) invites contributors from the cover of "mag_weekend". */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class CoverInviteTest : AppTest() {
    @Test
    fun theOwnerSharesAnInviteLink() {
        startAs("1001")
        ExternalLinkHelper.open(screen.activity, "mag_weekend", "test")
        screen.idle()
        assertTrue(waitFor { "Invite" in screen.texts() && FlipboardManager.instance.user.getAccount("flipboard") != null })
        screen.tap("Invite")
        assertTrue(waitFor { screen.started.any { it.action == Intent.ACTION_CHOOSER } })
        val text = screen.started.last { it.action == Intent.ACTION_CHOOSER }.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT)!!
        assertTrue(text, text.contains("https://flipboard.com/invite/") && sent { it.endpoint == "social/reserveURL" && it.uid == "1001" })
    }
}
