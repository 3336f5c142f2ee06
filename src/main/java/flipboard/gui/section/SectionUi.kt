/*
 * Helpers for the section screen: a back-to-top snackbar on the pager, an options dialog, the
 * prefix for an item excerpt, and an invite acceptance that also lists a group magazine for the
 * board prompt. The dialog and invite helpers read the shared user or preferences when called, and
 * none of them keeps state.
 */
package flipboard.gui.section

import android.content.Intent
import androidx.appcompat.app.AlertDialog
import com.google.android.material.snackbar.Snackbar
import flipboard.activities.FlipboardActivity
import flipboard.activities.SettingsDensityActivity
import flipboard.app.R
import flipboard.flip.FlipView
import flipboard.model.FeedItem
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.util.Log
import flipboard.util.SectionActionHelper

/** The section screen's logger. */
val sectionLog = Log.getLogger("section")

/**
 * Tells the user the section jumped back to its first page; the action flips back to the page
 * they were reading.
 */
fun makeSnackbar(pager: FlipView, previousIndex: Int): Snackbar {
    val snackbar = Snackbar.make(pager, R.string.section_back_to_top_message, Snackbar.LENGTH_LONG)
    // Undo appears only when there is an earlier page to return to; at index 0 the message shows
    // alone.
    if (previousIndex > 0) {
        snackbar.setAction(R.string.section_back_to_top_undo) { pager.setCurrentPage(previousIndex, true) }
    }
    // Shown before it is returned, so the caller gets a snackbar that is already on screen.
    snackbar.show()
    return snackbar
}

/**
 * The section's options: info, follow or unfollow, layout density and, for sections with a remote
 * id, report.
 */
fun showSectionOptions(activity: FlipboardActivity, section: Section) {
    val user = FlipboardManager.instance.user
    // Read once when the dialog opens, so the follow or unfollow label reflects membership at that
    // moment.
    val following = user.sections.contains(section)
    // Each label is paired with its action in one list, so the dialog's clicked index finds the
    // matching action.
    val options = ArrayList<Pair<Int, () -> Unit>>()
    options += R.string.section_option_info to { SectionActionHelper.showSectionInfo(section, activity) }
    options += (if (following) R.string.section_option_unfollow else R.string.section_option_follow) to {
        user.toggleFollow(section, true, "section_options", null, null)
    }
    options += R.string.section_option_density to {
        activity.startActivity(Intent(activity, SettingsDensityActivity::class.java).putExtra("extra_section_id", section.sectionId))
    }
    // Copied to a local so the report lambda holds a non-null id; without an id the report entry
    // is left out.
    val remoteId = section.remoteId
    if (remoteId != null) {
        options += R.string.section_option_report to {
            SectionActionHelper.Reporting.report(activity, remoteId, section.meta.getAuthorUsername(), section)
        }
    }
    AlertDialog.Builder(activity)
            .setTitle(section.title)
            .setItems(options.map { activity.getString(it.first) }.toTypedArray()) { dialog, which ->
                dialog.dismiss()
                // which is the index of the tapped label, the same index as its pair in options.
                options[which].second()
            }
            .show()
}

/**
 * The text put before an item's excerpt ("prefix • excerpt"): the item's source, unless the
 * section is that source itself.
 */
fun excerptPrefixFor(section: Section, item: FeedItem): String? {
    // No source name gives no prefix. Example: source Sports Desk in a section titled News gives
    // Sports Desk; in a section titled Sports Desk it gives null.
    val source = SectionAvatars.getAuthorName(item) ?: return null
    return source.takeIf { it != section.title }
}

/**
 * [acceptInvite] called on the activity. Joining a group magazine (an invite with a root topic) also
 * ties the magazine to the user's board for that topic, and lists it for the board prompt.
 */
fun FlipboardActivity.acceptInvite(section: Section, inviteId: String, onSuccess: () -> Unit) {
    // The invite's root topic is read before the invite is accepted, and the block below uses that
    // value.
    val topic = invites.InviteManager.instance.getInvite(inviteId)?.rootTopicId
    flipboard.gui.section.acceptInvite(this, section, inviteId) {
        if (topic != null) {
            val prefs = flipboard.service.SharedPreferencesProvider.sharedPreferences
            // A missing or blank preference starts an empty list; otherwise the stored JSON is
            // read as a list of strings.
            val listed = prefs.getString("group_magazine_prompt_list", null)?.takeIf { it.isNotBlank() }
                ?.let { json.JsonSerializationHelper.fromJson(it, object : json.TypeDescriptor<MutableList<String>>() {}) } ?: mutableListOf()
            // Appends this magazine's remote id and writes the list back with apply; a stored list
            // of one id becomes a list of two.
            prefs.edit().putString("group_magazine_prompt_list", json.JsonSerializationHelper.toJson(listed + section.remoteId)).apply()
            associateOrCreateBoard(this, section, topic, null)
        }
        // onSuccess runs after the board steps, and also when there is no topic.
        onSuccess()
    }
}
