/*
 * Helpers for group magazines: a one-time prompt snackbar, creating or reusing a board tied to a
 * magazine topic, accepting contributor invites and leaving a magazine's contributors. The prompt
 * list is a JSON array of section remote ids kept in shared preferences. Showing the prompt for a
 * section drops its id, and removePromptEntry drops an id directly. Accepting an invite may first
 * go through login, then records a usage event and calls InviteManager. On success it syncs
 * magazines, removes the invite and shows a confirmation.
 */
package flipboard.gui.section

import androidx.fragment.app.DialogFragment
import androidx.lifecycle.lifecycleScope
import app.R as AppR
import core.R
import dialogs.AlertDialogFragment
import dialogs.DialogListener
import extensions.applyBackgroundScheduler
import extensions.applySchedulers
import extensions.getStringOrNull
import flipboard.activities.AccountLoginActivity
import flipboard.activities.FlipboardActivity
import flipboard.gui.PromptDialog
import flipboard.gui.ToastHelper
import flipboard.gui.board.BoardHelper
import flipboard.io.SectionFollower
import flipboard.model.Invite
import flipboard.model.TocSection
import flipboard.service.FlapService
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.service.SectionAddedEvent
import flipboard.service.SectionUpdater
import flipboard.service.SharedPreferencesProvider
import flipboard.service.UserState
import flipboard.toolbox.usage.UsageEvent
import invites.InviteManager
import json.JsonSerializationHelper
import json.TypeDescriptor
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import observers.EmptyObserver
import util.LoginHelper
import util.SnackbarHelper

/**
 * Only sections whose remote id is in the stored list get the snackbar. Afterwards one occurrence
 * of the id is removed and the list is saved, so a section listed once prompts only once. Tapping
 * the action opens the board and tracks the open.
 */
fun showPromptSnackbarIfListed(activity: FlipboardActivity, section: Section) {
    val promptList = loadPromptList()
    if (promptList.any { it == section.remoteid }) {
        SnackbarHelper.showWithAction(activity.flipboardCoordinator, activity, R.string.group_magazine_prompt_message, R.string.group_magazine_prompt_action) {
            BoardHelper.openBoard(activity, section)
            BoardHelper.trackBoardOpened(section)
        }
        promptList.remove(section.remoteid)
        savePromptList(promptList)
    }
}

/**
 * The success callback runs only when the login result is successful, so cancelling or a failed
 * login leaves the invite unaccepted. An invite without a title fills the message with an empty
 * string.
 */
private fun FlipboardActivity.showLoginForInvite(invite: Invite, success: (() -> Unit)?) {
   val dialog = PromptDialog.create(this,
      getString(AppR.string.invite_login_title), getString(AppR.string.invite_login_message_format, invite.title ?: ""),
      false
   )
   dialog.addButton(R.string.login_button) {
      AccountLoginActivity.startLogin(this, "invite",
         forceRequestPermissions = false,
         isFromInvite = true, requestCode = 10026) { result ->
         if (result.isSuccessful()) {
            success?.invoke()
         }
      }
   }
   dialog.addSecondaryButton(R.string.cancel_button)
   dialog.show()
}


/**
 * Fetches the user's boards and looks for one whose root topic matches rootTopicId. A match is
 * linked to the magazine; otherwise a board is created for the topic, announced, tracked, followed
 * and then linked. doFinally opens the magazine topic whether the chain completes or fails.
 */
fun associateOrCreateBoard(activity: FlipboardActivity, magazineSection: Section, rootTopicId: String, author: String?) {
    val manager = FlipboardManager.instance
    manager.flapClient.getBoards().applySchedulers().flatMap { boardsResponse ->
        // Reuse the user's board for the topic if there already is one
        val alreadyFollowedSection = boardsResponse.results.firstOrNull { (it as? TocSection)?.rootTopic?.remoteid == rootTopicId }
        val createOrFollowBoard = if (alreadyFollowedSection != null) {
            // The cast cannot fail here, because firstOrNull matched only items whose TocSection
            // cast produced a root topic id equal to the non-null rootTopicId.
            associateBoard(Section(alreadyFollowedSection as TocSection), magazineSection, rootTopicId)
        } else {
            // Create board & associate
            FlipboardManager.instance.flapClient.api
                .createBoardWithTopic(author, rootTopicId, listOf(rootTopicId))
                    .map { boardResponse  ->
                        Section(boardResponse.results.first() as TocSection)
                    }.applyBackgroundScheduler().flatMap { boardSection ->
                        UserState.events.post(SectionAddedEvent(manager.user, boardSection.remoteid))
                        // Creation is tracked with 1 here and with 0 in doOnError below.
                        BoardHelper.trackBoardCreated("topical_board", 1, "home_carousel", boardSection.tocSection)
                        // The follow is subscribed and not awaited, so linking goes ahead even if
                        // following fails.
                        SectionFollower.follow(boardSection, "board_creation").subscribe(EmptyObserver())
                        associateBoard(boardSection, magazineSection, rootTopicId)
                }.doOnError {
                    // doOnError only records the failure; the error still reaches EmptyObserver,
                    // and doFinally still opens the topic.
                    BoardHelper.trackBoardCreated("topical_board", 0, "home_carousel")
                }
        }
        createOrFollowBoard
    }.doFinally {
        BoardHelper.openMagazineTopic(activity, magazineSection, rootTopicId, "magazine_create")
    }.subscribe(EmptyObserver())
}

/**
 * Links the board to the magazine using the board's current toc version. The outcome becomes 1 on
 * success or 0 on error, so a failed call still emits a value. Either way an associate_board usage
 * event carrying that flag is submitted.
 */
private fun associateBoard(board: Section, magazine: Section, rootTopicId: String) =
    FlipboardManager.instance.flapClient.api.updateBoardMagazines(
            board.boardId, listOf(magazine.remoteid), board.tocSection.version
    ).applySchedulers().map {
        1
    }.onErrorReturn {
        0
    }.doOnNext {
        val event = UsageEvent.create(UsageEvent.EventAction.associate_board,
                UsageEvent.EventCategory.magazine)
        // Private magazines are reported as private_mag, all others as public_mag.
        val type: UsageEvent.EventDataType =
                if (magazine.isPrivateMagazine()) UsageEvent.EventDataType.private_mag else UsageEvent.EventDataType.public_mag
        event[UsageEvent.CommonEventData.type] = type
        event[UsageEvent.CommonEventData.magazine_id] = magazine.remoteid
        event[UsageEvent.CommonEventData.target_id] = rootTopicId
        event[UsageEvent.CommonEventData.section_id] = board.remoteid
        event[UsageEvent.CommonEventData.success] = it
        event.submit()
    }

/**
 * A pending account refresh flag is cleared before the refresh runs. Magazines are then re-synced,
 * the invite is removed from InviteManager and the section is updated, all before the confirmation
 * dialog appears.
 */
private fun FlipboardActivity.handleInviteAccepted(invite: String, incomingSection: Section) {
    val manager = FlipboardManager.instance
    if (manager.needsAccountRefresh()) {
        manager.clearAccountRefresh()
        manager.user.refreshAccount()
    }
    val accountHelper = manager.user
    accountHelper.syncMagazines()
    val inviteRepo = InviteManager.instance
    inviteRepo.removeInvite(invite)
    SectionUpdater.update(incomingSection, true, false)
    val dialog = AlertDialogFragment()
    dialog.setTitleRes(AppR.string.invite_accepted_title)
    dialog.setMessageRes(AppR.string.invite_accepted_message)
    dialog.setPositiveButtonRes(AppR.string.invite_accepted_button)
    dialog.show(supportFragmentManager, "invite_accepted_cta")
}

/**
 * Replaces the whole stored list with its JSON form; apply writes asynchronously.
 */
private fun savePromptList(promptList: MutableList<String>) {
    val promptListJson = JsonSerializationHelper.toJson(promptList)
    FlipboardManager.instance.sharedPreferences.edit().putString("group_magazine_prompt_list", promptListJson).apply()
}

/**
 * A missing or blank stored value yields a new empty list, so callers can always mutate and save
 * the result.
 */
private fun loadPromptList(): MutableList<String> {
    val prefs = SharedPreferencesProvider.getSharedPreferences()
    val jsonString = prefs.getStringOrNull("group_magazine_prompt_list")
    return if (jsonString != null && !jsonString.isBlank()) {
        JsonSerializationHelper.fromJson(jsonString, object : TypeDescriptor<MutableList<String>>() {})
    } else {
        mutableListOf()
    }
}

/**
 * Removes the first occurrence of remoteId and saves. An id that is not listed leaves the list
 * unchanged, but it is still rewritten.
 */
fun removePromptEntry(remoteId: String) {
    val entriesList = loadPromptList()
    entriesList.remove(remoteId)
    savePromptList(entriesList)
}

/**
 * Wrapped in runOnUiThread so the dialog is shown on the UI thread. A null or empty message falls
 * back to the default error text.
 */
private fun FlipboardActivity.showAcceptInviteError(errorMessage: String?) {
    runOnUiThread {
        val dialog = AlertDialogFragment()
        dialog.setTitleRes(R.string.invite_error_title)
        if (errorMessage.isNullOrEmpty()) {
            dialog.setMessageRes(R.string.invite_error_message)
        } else {
            dialog.setMessage(errorMessage)
        }
        dialog.setPositiveButtonRes(R.string.ok_button)
        dialog.show(supportFragmentManager, "accept_invite")
    }
}

/**
 * Shows the invite failure in the application using a dialog.
 *
 * @param invalidInvite The invalid invite containing relevant failure information.
 */
fun showInvalidInviteFailure(activity: FlipboardActivity, invalidInvite: Invite) {
    val dialog = AlertDialogFragment()
    dialog.setTitleRes(R.string.invite_error_title)
    dialog.setMessage(invalidInvite.inviteFailureMessage)
    dialog.setPositiveButtonRes(R.string.ok_button)
    dialog.show(activity.supportFragmentManager, "invalid_invite_failure_display")
}

/**
 * Nothing happens when InviteManager has no invite for inviteId. The success wrapper handles the
 * accepted invite first and only then calls onSuccess.
 */
fun acceptInvite(activity: FlipboardActivity, section: Section, inviteId: String, onSuccess: () -> Unit) {
    val success: () -> Unit = {
        activity.handleInviteAccepted(inviteId, section)
        onSuccess.invoke()
    }
    val invite = InviteManager.instance.getInvite(inviteId)
    invite?.let {
        // Users who need to log in do so before the invite is accepted
        if (LoginHelper.needsLogin()) {
            // Acceptance runs only from the login success callback.
            activity.showLoginForInvite(invite) {
                activity.acceptContributorInvite(section,
                        invite, success)
            }
        } else {
            activity.acceptContributorInvite(section, invite, success)
        }
    }
}

/**
 * The usage event is submitted before any checks. It is therefore recorded even when the invite
 * lacks a target or token, in which case the coroutine returns and the user sees nothing.
 */
private fun FlipboardActivity.acceptContributorInvite(section: Section, invite: Invite, onSuccess: () -> Unit) {
        UsageEvent.create(UsageEvent.EventAction.accept_contributor_invite, UsageEvent.EventCategory.general)
                .set(UsageEvent.CommonEventData.section_id, section.remoteid)
                .set(UsageEvent.CommonEventData.magazine_id, invite.magazineTarget)
                .submit()
    lifecycleScope.launch(Dispatchers.IO) {
        val target = invite.magazineTarget  ?: return@launch
        val inviteToken = invite.inviteToken  ?: return@launch

        // The accept call runs on the main dispatcher. A null result and an unsuccessful result
        // both lead to the error dialog.
        withContext(Dispatchers.Main) {
            val result = InviteManager.instance.accept(this@acceptContributorInvite, target, inviteToken)
            if (result != null && result.success) {
                onSuccess.invoke()
            } else {
                // Show the error from the result, or a default one
                showAcceptInviteError(result?.errorMessage)
            }
        }
    }
}

/**
 * The remote id is put in the auth/ form before lookup: "flipboard/mag" becomes
 * "auth/flipboard/mag", while an id already starting with "auth/" is kept. The method returns
 * silently if the magazine, its target or the user's own contributor entry is missing.
 */
fun removeSelfFromContributors(activity: FlipboardActivity, section: Section) {
    val sectionId = section.remoteid.let {
        if (!it.startsWith("auth/")) "auth/$it" else it
    }
    val account = FlipboardManager.instance.user
    val magazine = account.findMagazine(sectionId) ?: return
    val magazineTarget = magazine.magazineTarget ?: return
    // The current user is matched by comparing each contributor's userid with the account uid; a
    // null contributor list counts as empty.
    val selfContributor = section.contributors.orEmpty().firstOrNull { it.userid == account.uid } ?: return
    val dialog = AlertDialogFragment()
    dialog.setTitleRes(R.string.remove_self_from_contributors_title)
    dialog.setMessage(String.format(activity.getString(R.string.remove_self_from_contributors_alert_message_format), section.title))
    dialog.setPositiveButtonRes(R.string.remove_button)
    dialog.setNegativeButtonRes(R.string.cancel_button)
    dialog.setListener(object : DialogListener() {
        override fun onPositiveClick(dialog: DialogFragment) {
            section.removeContributor(magazineTarget, selfContributor, object : FlapService.ResultCallback<Map<String, Any>> {
                override fun onSuccess(result: Map<String, Any>) {
                    FlipboardManager.instance.user.syncMagazines()
                    // Refresh the section while the magazine is still visible, else close the activity
                    if (magazine.isMagazineVisible) {
                        SectionUpdater.update(section, false, false)
                    } else if (activity.isActive()) {
                        // finish is routed through runOnMainThread, and only while the activity is
                        // still active.
                        FlipboardManager.instance.runOnMainThread {
                            activity.finish()
                        }
                    }
                }

                override fun onFailure(errorMessage: String?) {
                    // The error toast is skipped once the activity is no longer active.
                    if (activity.isActive()) {
                        ToastHelper.showError(activity, activity.getString(R.string.generic_error_message))
                    }
                }
            })
        }
    })
    dialog.showInActivity(activity, "remove_self_from_contributors")
}
