/*
 * Board and magazine actions: permission checks, invite links, opening screens and usage tracking.
 * showInviteContributors looks up the user's matching smart magazine through BoardUtil. It creates
 * an invite link on an IO thread and hands it to the share sheet on the main thread, or shows an
 * error toast. Each track function builds one usage event, fills its fields and submits it.
 * BoardUtil also assembles a magazine's overflow sheet from SectionOptions.
 */
package flipboard.gui.board

import flipboard.activities.FlipboardActivity
import flipboard.activities.SectionActivity
import flipboard.app.R
import flipboard.gui.ErrorToast
import flipboard.model.TocSection
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.ShareHelper
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.schedulers.Schedulers
import usage.createUsageEvent

/** Board and magazine actions shared by the switcher, the covers and the info dialog. */
object BoardHelper {
    /** The owner may always invite; contributors only when the magazine lets them. */
    fun canInviteContributors(section: Section): Boolean {
        val user = FlipboardManager.instance.user
        if (section.isOwnedBy(user)) return true
        // Without a magazine target there is nothing to check contributorship against, so only the
        // owner may invite.
        val target = section.meta.magazineTarget ?: return false
        // Both conditions must hold: a contributor of a magazine that doesn't let contributors
        // invite gets false.
        return user.isMagazineContributor(target) && section.meta.magazineContributorsCanInviteOthers
    }

    /**
     * Creates an invite link for the magazine and hands it to the share sheet. [rootTopicId] is the
     * topic the invite starts from; without one the matching smart magazine's topic is used.
     */
    fun showInviteContributors(activity: FlipboardActivity, section: Section, rootTopicId: String?, navFrom: String) {
        // Without a "flipboard" account or a title the invite fails at once, with no network call.
        val account = FlipboardManager.instance.user.getAccount("flipboard")
        val title = section.title
        if (account == null || title == null) {
            ErrorToast.show(activity, activity.getString(R.string.options_invite_failed))
            return
        }
        // The boards request always runs, but its match only counts when rootTopicId is null; if
        // no board matches either, the link gets a null root topic.
        BoardUtil.findMatchedSmartMagazine(section.remoteId)
            .flatMap { match ->
                FlipboardManager.instance.inviteService.createInviteLink(
                    activity, section.remoteId, section.title, section.imageUrl, true, rootTopicId ?: match.get()?.rootTopic?.remoteid
                )
            }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ (inviteUrl, inviteToken) ->
                ShareHelper.shareMagazineInvite(activity, account.name, title, inviteUrl, inviteToken, section.remoteId, section.shareUrl, navFrom)
            }, {
                // Any failure, of the boards lookup or of creating the link, ends in this toast.
                ErrorToast.show(activity, activity.getString(R.string.options_invite_failed))
            })
    }

    /** Reports an edit of a board (its sources, title, ...), and whether it worked (1) or not (0). */
    fun trackEdit(section: Section, type: UsageEvent.EventDataType, method: UsageEvent.MethodEventData, navFrom: String, success: Int) {
        // Starts from the section's usage data; type, method, nav source and success are added on
        // top.
        val event = createUsageEvent(section.usageData, "edit")
        event.set(UsageEvent.CommonEventData.type, type)
        event.set(UsageEvent.CommonEventData.method, method)
        event.set(UsageEvent.CommonEventData.nav_from, navFrom)
        event.set(UsageEvent.CommonEventData.success, success)
        event.submit()
    }

    /** Opens the section's board (for a group magazine, the section itself) in the section screen. */
    fun openBoard(activity: FlipboardActivity, section: Section) {
        // "board" goes in as the nav source, the third argument createIntent takes.
        activity.startActivity(SectionActivity.createIntent(activity, section.remoteId, "board"))
    }

    fun trackBoardOpened(section: Section) {
        // Submitted immediately, with nothing added to the section's usage data.
        createUsageEvent(section.usageData, "open_board").submit()
    }

    /** Reports a board creation of the [type] from [navFrom], and whether it worked (1) or not (0). */
    fun trackBoardCreated(type: String, success: Int, navFrom: String, board: TocSection? = null) {
        // Built directly under the section category because there may be no Section; section_id
        // stays null when no board is given.
        val event = UsageEvent("create_board", UsageEvent.EventCategory.section.name)
        event.set(UsageEvent.CommonEventData.type, type)
        event.set(UsageEvent.CommonEventData.success, success)
        event.set(UsageEvent.CommonEventData.nav_from, navFrom)
        event.set(UsageEvent.CommonEventData.section_id, board?.remoteid)
        event.submit()
    }

    /** Opens the feed of the magazine's topic [rootTopicId] (on the main thread). */
    fun openMagazineTopic(activity: FlipboardActivity, magazine: Section, rootTopicId: String, navFrom: String) {
        // runOnUiThread lets background callers use this; on the main thread the intent starts
        // immediately.
        activity.runOnUiThread {
            activity.startActivity(SectionActivity.createIntent(activity, rootTopicId, navFrom))
        }
    }
}

/** Looks up the user's boards. */
object BoardUtil {
    /** A lookup result that may be empty. */
    class Match<T>(private val value: T?) {
        /**
         * Wrapping the nullable value lets the Rx stream carry "no match", since RxJava 3 streams
         * can't emit null.
         */
        fun get(): T? = value
    }

    /** The user's smart magazine (a board) for this magazine id, if there is one. */
    fun findMatchedSmartMagazine(remoteId: String?) =
        FlipboardManager.instance.flapClient.api.getAllBoards()
            .map { response -> Match(response.results.firstOrNull { it.remoteid == remoteId }) }

    /** The magazine's options, from its cover's overflow button. */
    fun showOverflowMenu(activity: FlipboardActivity, section: Section, method: UsageEvent.MethodEventData, navFrom: String) {
        // Rows appear in the order they are added: the magazine rows first, then the section rows,
        // with unfollow.
        val sheet = SectionOptionsSheet(activity)
        SectionOptions.magazine(activity, section, navFrom, sheet::addOption)
        SectionOptions.forEach(activity, section, navFrom, true, sheet::addOption)
        sheet.show()
    }
}
