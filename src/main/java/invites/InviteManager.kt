/*
 * Keeps received magazine invites keyed by section id in insertion order, with at most one marked
 * as pending. Every read and write of that map and marker is synchronized on the instance. Invites
 * arrive directly or from an invite link, whose lengthened form comes from the server and whose
 * query fields fill the invite. Lookups match ids with Section.isSameRemoteId rather than
 * equality. Accepting calls the server on the IO dispatcher and blocks there for the first answer.
 */
package invites

import android.net.Uri
import extensions.applySchedulers
import flipboard.activities.FlipboardActivity
import flipboard.model.Invite
import flipboard.model.invalidInvite
import flipboard.service.FlipboardManager
import flipboard.service.Section
import io.reactivex.rxjava3.core.Observable
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** The invitations to contribute to magazines that the user received and hasn't accepted yet, by section. */
class InviteManager {
    private val invites = LinkedHashMap<String, Invite>()
    /**
     * The section id of the invite opened last; its entry stays in the map until it is cleared or
     * removed.
     */
    private var pendingSectionId: String? = null

    /** Keeps an invite the user opened, as the pending one. */
    @Synchronized
    fun receiveInvite(sectionId: String, invite: Invite) {
        invites[sectionId] = invite
        pendingSectionId = sectionId
    }

    /**
     * Keeps the invite of an opened invite link (https://flipboard.com/invite/<token>?section=<magazine's section id>, with
     * rootTopic for a group magazine) as the server lengthens it: the magazine's target, title and owner. A link the server
     * doesn't know keeps [invalidInvite] with its reason. Emits the magazine's section id.
     */
    fun receiveInvite(link: Uri): Observable<String> =
        FlipboardManager.instance.flapClient.api.lengthenUrl(link.toString()).applySchedulers().map { answer ->
            val long = Uri.parse(answer.result.orEmpty())
            // The opened link must carry a section parameter; without it the assertion throws
            // inside map, and the Observable ends in an error.
            val sectionId = link.getQueryParameter("section")!!
            // A failed lengthening stores invalidInvite with the server's error message; a
            // successful one takes title, author and target from the long URL, and the token and
            // root topic from the original link.
            receiveInvite(sectionId, if (!answer.success) invalidInvite.apply { inviteFailureMessage = answer.errormessage }
                else Invite(long.getQueryParameter("title"), authorDisplayName = long.getQueryParameter("author"), magazineTarget = long.getQueryParameter("target"),
                    inviteToken = link.lastPathSegment, rootTopicId = link.getQueryParameter("rootTopic")))
            sectionId
        }

    /**
     * Returns the first entry, in insertion order, whose key is the same remote id; a null id
     * gives null.
     */
    @Synchronized
    fun getInvite(sectionId: String?): Invite? = sectionId?.let { id -> invites.entries.firstOrNull { Section.isSameRemoteId(it.key, id) }?.value }

    /** The invite opened last, when it is for this section. */
    @Synchronized
    fun pendingInvite(sectionId: String?): Invite? {
        val pending = pendingSectionId ?: return null
        // The entry is read by the exact pending key once the ids are known to match.
        return if (Section.isSameRemoteId(pending, sectionId)) invites[pending] else null
    }

    /** Forgets the pending invite, after it was accepted or failed. */
    @Synchronized
    fun clearPendingInvite() {
        // Removes the entry under the pending id, then clears the marker.
        pendingSectionId?.let { invites.remove(it) }
        pendingSectionId = null
    }

    /** Forgets the invite for this section, once it was accepted. */
    @Synchronized
    fun removeInvite(sectionId: String) {
        // Every key matching the id is removed, not only the first.
        invites.keys.removeAll { Section.isSameRemoteId(it, sectionId) }
        if (Section.isSameRemoteId(pendingSectionId, sectionId)) {
            pendingSectionId = null
        }
    }

    /** How accepting an invite ended: [errorMessage] is the server's reason when it failed. */
    class AcceptResult(val success: Boolean, val errorMessage: String?)

    /**
     * Asks the server to make the user a contributor of the magazine [target] with the invite's
     * [token]. Waits for the answer off the main thread; null when the request itself failed.
     */
    suspend fun accept(activity: FlipboardActivity, target: String, token: String): AcceptResult? = withContext(Dispatchers.IO) {
        try {
            val answer = FlipboardManager.instance.flapClient.contributorApi.acceptContributorInvite(target, token).blockingFirst()
            // Success requires exactly Boolean true; a missing or non-boolean value counts as
            // failure.
            AcceptResult(answer["success"] == true, answer["errormessage"] as? String)
        } catch (e: Exception) {
            // Any exception, including a request error that blockingFirst rethrows, yields null
            // rather than a failed result.
            null
        }
    }

    companion object {
        /**
         * One shared instance for the whole process.
         */
        @JvmStatic
        val instance = InviteManager()
    }
}
