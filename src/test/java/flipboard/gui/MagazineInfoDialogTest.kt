package flipboard.gui

import android.content.Intent
import app.core.ExternalLinkHelper
import flipboard.gui.section.SectionHeaderView
import flipboard.launch.AppTest
import flipboard.service.FlipboardManager
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The magazine info dialog, opened from the masthead of "mag_weekend" by its owner (uid 1001). */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class MagazineInfoDialogTest : AppTest() {
    @Test
    fun theInfoListsThePeopleAndInvites() {
        startAs("1001")
        ExternalLinkHelper.open(screen.activity, "mag_weekend", "test")
        waitFor { find<SectionHeaderView>()?.titleView?.text == "Weekend Reads" }
        find<SectionHeaderView>()!!.titleView.performClick()
        // The owner's row and actions come once the server sent the contributors and the account.
        assertTrue(screen.texts().toString(), waitFor { screen.texts().containsAll(listOf("by Ada Lane", "Owner", "Invite others")) })
        waitFor { FlipboardManager.instance.user.getAccount("flipboard") != null }
        screen.tap("Invite")
        assertTrue(waitFor { screen.started.any { it.action == Intent.ACTION_CHOOSER } })
    }
}
