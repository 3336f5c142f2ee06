/*
 * Turns link targets into started activities. Section ids open SectionActivity, web pages go to
 * whichever app handles ACTION_VIEW, and new flips open FlipComposeActivity for a result. The
 * magazine, likes, find-friends and contributors helpers only build an id or URL and funnel into
 * the two open overloads, so all navigation behaviour lives in those two.
 */
package app.core

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.appcompat.app.AlertDialog
import flipboard.activities.FlipComposeActivity
import flipboard.activities.FlipboardActivity
import flipboard.activities.SectionActivity
import flipboard.app.R
import flipboard.model.FeedSectionLink
import flipboard.service.FlipboardManager

/** Opens the app's screens for links: a section, a web page, the flip composer. */
object ExternalLinkHelper {
    /** Opens the section with this id. */
    fun open(context: Context, remoteId: String, navFrom: String) {
        // The intent comes whole from SectionActivity.createIntent; navFrom is handed to it along
        // with the id.
        context.startActivity(SectionActivity.createIntent(context, remoteId, navFrom))
    }

    /** Opens a web page, titled, in the browser. */
    fun open(context: Context, title: String, url: String, navFrom: String) {
        // The title rides along as EXTRA_TITLE. Uri.parse does not validate, so a malformed url
        // still produces an intent.
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).putExtra(Intent.EXTRA_TITLE, title))
    }

    /** Opens the composer for a new flip into the section; onResult is told the composer's result. */
    fun openFlipCompose(activity: FlipboardActivity, sectionLink: FeedSectionLink?, sectionId: String, requestCode: Int, onResult: (Int, Int, Intent?) -> Unit) {
        // sectionId is always sent; the title extra is null when sectionLink is null.
        val intent = Intent(activity, FlipComposeActivity::class.java)
                .putExtra(FlipComposeActivity.EXTRA_SECTION_ID, sectionId)
                .putExtra(FlipComposeActivity.EXTRA_SECTION_TITLE, sectionLink?.title)
        // The result is delivered to this lambda, which forwards the request code, result code and
        // data to onResult unchanged.
        activity.startActivityForResult(intent, requestCode) { code, resultCode, data -> onResult(code, resultCode, data) }
    }

    /** [openFlipCompose] under the name the section cover uses. */
    fun openFlipComposer(activity: FlipboardActivity, sectionLink: FeedSectionLink?, sectionId: String, requestCode: Int, onResult: (Int, Int, Intent?) -> Unit) =
            openFlipCompose(activity, sectionLink, sectionId, requestCode, onResult)

    /**
     * A magazine is opened as a section, so its id goes straight to the section overload.
     */
    fun openMagazine(context: Context, magazineId: String, navFrom: String) = open(context, magazineId, navFrom)

    /** The sections the user [uid] liked. */
    fun openLikes(context: Context, uid: String, navFrom: String) = open(context, "flipboard/list%2Flikes%2F$uid", navFrom)

    /** Finding friends to follow is a page of the web site. */
    fun openFindFriends(activity: FlipboardActivity, uid: String?, navFrom: String) =
            open(activity, activity.getString(R.string.find_friends), "https://flipboard.com/findfriends?uid=$uid", navFrom)

    /** Lists the contributors of the section [remoteId]; picking one opens that contributor's profile section. */
    fun openContributors(context: Context, remoteId: String, navFrom: String) {
        // Looks up, or creates, the user's section for remoteId; only the contributors that
        // section already knows are listed.
        val section = FlipboardManager.instance.user.findOrCreateSection(remoteId, null, null, null, null, false)
        // A null contributor list becomes empty, which gives a dialog with no items.
        val contributors = section.contributors.orEmpty()
        // Labels fall back from display name to username to an empty string. The click index maps
        // back into the same list, and a contributor with no section links opens nothing.
        AlertDialog.Builder(context)
                .setTitle(R.string.magazine_info_contributors)
                .setItems(contributors.map { it.authorDisplayName ?: it.authorUsername ?: "" }.toTypedArray()) { _, which ->
                    contributors[which].sectionLinks.firstOrNull()?.remoteid?.let { open(context, it, navFrom) }
                }
                .show()
    }
}
