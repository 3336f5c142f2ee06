/*
 * Covers group-magazine flows on "mag_weekend": the one-time join prompt, accepting an invite
 * link, which makes a topic board and ties the magazine to it, the signed-out invite path, an
 * invalid link, and a contributor leaving. Helpers start the app as a uid, then open the magazine
 * or an invite link. contributors() asks the contributor list from the API and blocks until it
 * comes. After each test the pending invite is cleared, so it cannot carry over into the next
 * test's start.
 */
package flipboard.gui.section

import app.core.ExternalLinkHelper
import flipboard.activities.SectionActivity
import flipboard.launch.AppTest
import flipboard.service.FlipboardManager
import flipboard.service.SharedPreferencesProvider
import invites.InviteManager
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The group-magazine jobs on "mag_weekend" (owner uid 1001, target m100) of the stand-in data. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class GroupMagazineTest : AppTest() {
    /**
     * A getter, so each use reads the provider's current preferences.
     */
    private val prefs get() = SharedPreferencesProvider.sharedPreferences

    @After
    fun forgetInvite() = InviteManager.instance.clearPendingInvite()

    private fun openMagazine(uid: String) {
        startAs(uid)
        // Opens the magazine through the external link helper and waits for its description, so
        // the feed has loaded.
        ExternalLinkHelper.open(screen.activity, "mag_weekend", "test")
        assertTrue(waitFor { "Slow reads for Saturday and Sunday." in screen.texts() })
    }

    /** Opens, as [uid], an invite link to the magazine: by default with the invite token of the stand-in's data. */
    private fun openInvite(uid: String, link: String = "weekend-invite?section=mag_weekend") {
        startAs(uid)
        screen.open("https://flipboard.com/invite/$link")
    }

    /**
     * Blocks on the first answer and returns the contributors' user ids.
     */
    private fun contributors() = FlipboardManager.instance.flapClient.api.getMagazineContributors("mag_weekend").blockingFirst().contributors.map { it.userid }

    @Test
    fun thePromptShowsOncePerListedSection() {
        // The prompt list is stored as a JSON array string of section ids.
        prefs.edit().putString("group_magazine_prompt_list", "[\"mag_weekend\"]").commit()
        openMagazine("0")
        // A flip brings up the prompt for a section on the list.
        screen.flip()
        assertTrue(waitFor { "You joined this group magazine. Open its board to follow along." in screen.texts() })
        // Showing the prompt removes the section from the list, so it shows only once.
        assertFalse(prefs.getString("group_magazine_prompt_list", "")!!.contains("mag_weekend"))
    }

    @Test
    fun joiningAGroupMagazineMakesAndTiesTheTopicBoard() {
        openInvite("1002", "weekend-invite?section=mag_weekend&rootTopic=space")
        assertTrue(waitFor { "Accept invite" in screen.texts() })
        screen.tap("Accept invite")
        // Accepting creates a board rooted at the link's topic for user 1002, then adds the
        // magazine to a board.
        assertTrue(sent { it.endpoint == "flipboard/createBoard" && it.param("rootTopic") == "space" && it.uid == "1002" })
        assertTrue(sent { it.endpoint == "flipboard/updateBoard" && it.param("addMagazines") == "mag_weekend" })
        // Afterwards the screen moves to the topic's section.
        assertTrue(waitFor { screen.activity.intent.getStringExtra(SectionActivity.EXTRA_SECTION_ID) == "space" })
        // The user becomes a contributor, and the magazine goes on the prompt list.
        assertTrue("1002" in contributors() && prefs.getString("group_magazine_prompt_list", "")!!.contains("mag_weekend"))
    }

    @Test
    fun anAnonymousReaderSignsInFirstAndABadLinkFails() {
        openInvite("0")
        assertTrue(waitFor { "Accept invite" in screen.texts() })
        screen.tap("Accept invite")
        // A signed-out reader is asked to sign in instead of joining.
        assertTrue("Sign in to contribute" in screen.texts())
        openInvite("0", "unknown?section=mag_weekend")
        // A link with an unknown token shows the invitation error.
        assertTrue(waitFor { screen.texts().containsAll(listOf("Invitation problem", "This invitation is no longer valid.")) })
    }

    @Test
    fun aContributorLeavesTheMagazine() {
        // Reserves an invite token through the API before the user changes.
        val token = FlipboardManager.instance.flapClient.api.reserveUrl().blockingFirst().result
        prefs.edit().putString(FlipboardManager.PREF_UID, "1002").commit()
        // A new manager after the uid is written, so it starts as user 1002.
        FlipboardManager.instance = FlipboardManager()
        // Accepts the invite for target m100 with the reserved token, so 1002 is a contributor
        // before the magazine opens.
        FlipboardManager.instance.flapClient.contributorApi.acceptContributorInvite("m100", token).blockingFirst()
        openMagazine("1002")
        // Waits until the user's state shows the membership before the cover's overflow is used.
        waitFor { FlipboardManager.instance.user.isContributor("m100") }
        views().first { it.id == flipboard.app.R.id.section_cover_overflow }.performClick()
        screen.idle()
        screen.tap("Leave magazine")
        screen.tap("Leave")
        // Leaving removes 1002 from the server's contributor list.
        assertTrue(waitFor { "1002" !in contributors() })
    }
}
