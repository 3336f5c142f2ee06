/*
 * Opens a magazine's info dialog as its owner or as a contributor. It checks the people list,
 * invite, leave, remove and the notification switch, and that the dialog survives recreation.
 * openInfo starts as a uid, opens the magazine, waits until the header title, the account and the
 * contributor status are loaded, then clicks the title. contributors asks the server through the
 * app's API client, so changes are checked where they are stored.
 */
package flipboard.gui

import android.content.Intent
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import androidx.fragment.app.FragmentActivity
import app.core.ExternalLinkHelper
import flipboard.gui.section.SectionHeaderView
import flipboard.launch.AppTest
import flipboard.service.FlipboardManager
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The magazine info dialog, opened from the masthead of "mag_garden" (owner Ada, uid 1001; contributor Ben, 1002). */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class MagazineInfoDialogTest : AppTest() {
    /** Starts the app as [uid] (the owner or a contributor) and opens the magazine's info once the server sent the user's account and magazines. */
    private fun openInfo(uid: String) {
        startAs(uid)
        ExternalLinkHelper.open(screen.activity, "mag_garden", "test")
        // The dialog's rows depend on the account name and on contributor status for m400, so all
        // three are waited for before the click.
        waitFor { find<SectionHeaderView>()?.titleView?.text == "Balcony Garden" && FlipboardManager.instance.user.let { it.getAccount("flipboard")?.name != null && it.isContributor("m400") } }
        find<SectionHeaderView>()!!.titleView.performClick()
        screen.idle()
    }

    /**
     * blockingFirst waits for the first answer, so the ids are read synchronously on the test
     * thread.
     */
    private fun contributors() = FlipboardManager.instance.flapClient.api.getMagazineContributors("mag_garden").blockingFirst().contributors.map { it.userid }

    @Test
    fun theInfoListsThePeopleAndInvites() {
        openInfo("1001")
        // The owner's row and actions come once the server sent the contributors and the account.
        assertTrue(screen.texts().toString(), waitFor { screen.texts().containsAll(listOf("by Ada Lane", "Owner", "Invite others")) })
        screen.tap("Invite")
        // The invite shares through a system chooser, recognised by its action.
        assertTrue(waitFor { screen.started.any { it.action == Intent.ACTION_CHOOSER } })
    }

    /** The screen recreated (as on rotation) shows the dialog again, for the same magazine. */
    @Test
    fun theInfoIsShownAgainAfterRecreation() {
        openInfo("1001")
        assertTrue(waitFor { "by Ada Lane" in screen.texts() })
        // recreate replaces the activity, so screen.activity is pointed at the new instance before
        // any texts are read.
        screen.controller!!.recreate()
        screen.activity = screen.controller!!.get()
        screen.idle()
        // The dialog's window comes before the recreated screen's own, so its texts are read from it.
        val dialog = (screen.activity as FragmentActivity).supportFragmentManager.fragments.filterIsInstance<MagazineInfoDialog>().single().dialog!!
        // Collects the text of every Compose semantics node in the dialog window. It is a lambda,
        // so each wait reads the texts afresh.
        val texts = { views(dialog.window!!.decorView).filterIsInstance<ViewRootForTest>().flatMap { it.semanticsOwner.getAllSemanticsNodes(false) }
                .flatMap { it.config.getOrNull(SemanticsProperties.Text).orEmpty() }.map { it.text }.toList() }
        assertTrue(dialog.isShowing)
        assertTrue(texts().toString(), waitFor { texts().containsAll(listOf("Balcony Garden", "by Ada Lane")) })
    }

    @Test
    fun aContributorWithAConfirmedEmailLeaves() {
        openInfo("1002")
        assertTrue(screen.texts().toString(), waitFor { "Leave" in screen.texts() })
        screen.tap("Leave")
        // The second Leave confirms.
        screen.tap("Leave")
        // Leaving is checked against the server's contributor list.
        assertTrue(waitFor { "1002" !in contributors() })
    }

    @Test
    fun theOwnerRemovesAContributorOnTheServer() {
        openInfo("1001")
        assertTrue(waitFor { "Ben Okafor" in screen.texts() })
        screen.tap("Edit")
        screen.tap("Remove")
        // The second Remove confirms, and both the server list and the screen must drop the
        // contributor.
        screen.tap("Remove")
        assertTrue(waitFor { "1002" !in contributors() && "Ben Okafor" !in screen.texts() })
    }

    @Test
    fun theNotificationSwitchShowsTheServersState() {
        openInfo("1001")
        screen.tap("Notify me of new stories")
        // The switch subscribes uid 1001 to the magazine on the server.
        assertTrue(waitFor { server.subscribersOf("mag_garden") == setOf("1001") })
        // Opened again after a new start, the switch is on as the server has it.
        openInfo("1001")
        // openInfo starts the app anew, so the switch's state can only come from the server.
        assertTrue(waitFor { "Notifications on" in screen.texts() })
        screen.tap("Notify me of new stories")
        assertTrue(waitFor { server.subscribersOf("mag_garden").isEmpty() && "Notifications on" !in screen.texts() })
    }
}
