/*
 * Holds the magazine info dialog's state for one Section and runs its actions. initialize must
 * come first: it fills the StateFlows from the section and the signed-in user, then starts three
 * async loads (follower metric, contributors, server notification subscriptions) that refill those
 * flows as answers arrive. Rx requests live in one CompositeDisposable that onCleared disposes,
 * while the subscription watcher runs in viewModelScope. Actions such as follow, leave and
 * removeContributor call the server or open other screens and then update the flows; showLeave and
 * showRemove are Compose state that the dialog reads to show its confirmations.
 */
package flipboard.gui

import android.app.Application
import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.flipboard.data.models.ValidSectionLink
import dagger.hilt.android.EntryPointAccessors
import flipboard.activities.FlipboardActivity
import flipboard.app.R
import flipboard.gui.board.BoardHelper
import flipboard.gui.board.SectionOptionsSheet
import flipboard.gui.section.SectionAvatars
import flipboard.gui.section.SectionLinkNavigator
import flipboard.model.toValidSectionLink
import flipboard.service.AccountPrompts
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.disposables.CompositeDisposable
import io.reactivex.rxjava3.schedulers.Schedulers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import section.cover.SectionCover

/** The state and actions of the magazine info dialog for one magazine. */
class MagazineInfoViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * Follow means the user can follow, Unfollow that the user already follows, and Owner that the
     * user owns the magazine and gets no follow button.
     */
    enum class FollowState { Follow, Unfollow, Owner }

    /**
     * Drives the contributors header button. contributorActionFor picks it in initialize, and a
     * successful leave resets it to None.
     */
    enum class ContributorAction { None, Verify, InviteOthers, Leave }

    /** An avatar: [url] is the only size the server sends for contributors. */
    class AuthorImage(val url: String?) {
        fun getLargestAvailableUrl(): String? = url
    }

    class Contributor(
        val id: String?,
        val authorDisplayName: String?,
        val description: String?,
        val authorImage: AuthorImage?,
        val sectionLinks: List<ValidSectionLink>?
    )

    class Owner(val authorDisplayName: String?, val authorImage: AuthorImage?)

    /** Opens the section a tapped owner or contributor row links to. */
    class LinkOpener {
        fun open(context: Context, link: ValidSectionLink, navFrom: String) {
            SectionLinkNavigator.fromSectionLink(link).navigate(context, navFrom)
        }
    }

    /**
     * Private mutable flows, written only inside this class; the read-only views below are what
     * the dialog collects.
     */
    private val _title = MutableStateFlow("")
    private val _subtitle = MutableStateFlow("")
    private val _description = MutableStateFlow("")
    private val _commentaries = MutableStateFlow<List<Contributor>>(emptyList())
    private val _followState = MutableStateFlow(FollowState.Follow)
    private val _contributorAction = MutableStateFlow(ContributorAction.None)
    private val _owner = MutableStateFlow<Owner?>(null)
    private val _notificationsEnabled = MutableStateFlow(false)
    private val _commentary = MutableStateFlow("")

    val title: StateFlow<String> = _title
    val subtitle: StateFlow<String> = _subtitle
    val description: StateFlow<String> = _description
    val commentaries: StateFlow<List<Contributor>> = _commentaries
    val followState: StateFlow<FollowState> = _followState
    val contributorAction: StateFlow<ContributorAction> = _contributorAction
    val owner: StateFlow<Owner?> = _owner
    val notificationsEnabled: StateFlow<Boolean> = _notificationsEnabled
    /** The contributor count line under the title. */
    val commentary: StateFlow<String> = _commentary

    /**
     * Compose state rather than a flow. initialize sets it from the section's stored flag, and
     * every server answer sets it again.
     */
    private val _notificationSwitchState = mutableStateOf(false)
    val notificationSwitchState: State<Boolean> = _notificationSwitchState

    /** The contributor whose remove button was tapped last. */
    val selectedCommentary: MutableState<Contributor?> = mutableStateOf(null)

    /**
     * Backed by Compose state, so a composable that reads showLeave or showRemove recomposes when
     * the setters change them.
     */
    private var leaveShown by mutableStateOf(false)
    private var removeShown by mutableStateOf(false)
    val showLeave: Boolean get() = leaveShown
    val showRemove: Boolean get() = removeShown

    val linkOpener = LinkOpener()

    /**
     * Set by initialize; setNotifications does nothing while it is null.
     */
    private var section: Section? = null
    private val disposables = CompositeDisposable()
    /**
     * Taken from the Hilt entry point when the view model is built, and shared by initialize and
     * setNotifications.
     */
    private val subscriptions = EntryPointAccessors.fromApplication(application, SectionCover.SubscriptionProvider::class.java).subscriptionManager()

    fun initialize(section: Section) {
        this.section = section
        val user = FlipboardManager.instance.user
        val context = getApplication<Application>()
        _title.value = section.title ?: ""
        _description.value = section.tocSection.description ?: ""
        // Ownership is checked first, so an owner who also follows still gets Owner and no follow
        // button.
        _followState.value = when {
            section.isOwnedBy(user) -> FollowState.Owner
            section.isFollowing -> FollowState.Unfollow
            else -> FollowState.Follow
        }
        // Start from the flag stored on the section; the collector below overwrites both values
        // once the server's list arrives.
        val notifications = section.meta.magazineBellNotificationsEnabled
        _notificationsEnabled.value = notifications
        _notificationSwitchState.value = notifications
        // The owner has no image until the contributors response supplies one.
        _owner.value = Owner(section.authorDisplayName, null)
        _contributorAction.value = contributorActionFor(section)
        // clear disposes requests left from an earlier initialize but keeps the container usable,
        // so stale answers cannot overwrite this section's state.
        disposables.clear()
        disposables.add(section.getMetric("follower")
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ metric -> _subtitle.value = metric.value()?.let { SectionAvatars.formatMetric(context, it) } ?: "" }, {}))
        loadContributors(section)
        // The switch shows whether the server sends this magazine's notifications.
        viewModelScope.launch {
            subscriptions.initialize()
            // Each emission of the subscribed ids sets the switch, the notifications line and the
            // stored flag to the same value, so the three agree after every answer.
            subscriptions.subscribedSectionIds.collect { ids ->
                val on = section.remoteId in ids
                _notificationSwitchState.value = on
                _notificationsEnabled.value = on
                section.meta.magazineBellNotificationsEnabled = on
            }
        }
    }

    /**
     * The first contributor of type owner becomes the owner, now with an image. Every owner-type
     * entry is left out of the list, and section links that do not convert are skipped. Without an
     * owner entry, the owner set by initialize stays.
     */
    private fun loadContributors(section: Section) {
        disposables.add(FlipboardManager.instance.flap.api.getContributors(section.remoteId)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ response ->
                val owner = response.contributors.firstOrNull { it.type == "owner" }
                if (owner != null) {
                    _owner.value = Owner(owner.authorDisplayName, AuthorImage(SectionAvatars.authorImageUrl(owner.authorImage, owner.service)))
                }
                setContributors(response.contributors.filter { it.type != "owner" }.map { contributor ->
                    Contributor(
                        contributor.userid,
                        contributor.authorDisplayName,
                        contributor.authorDescription,
                        AuthorImage(SectionAvatars.authorImageUrl(contributor.authorImage, contributor.service)),
                        contributor.sectionLinks.mapNotNull { it.toValidSectionLink() }
                    )
                })
            }, {}))
    }

    /**
     * The list and its count text are set together, so the line under the title matches the list;
     * for 3 contributors the plural form for 3 is picked and formatted with 3.
     */
    private fun setContributors(contributors: List<Contributor>) {
        _commentaries.value = contributors
        val context = getApplication<Application>()
        _commentary.value = context.resources.getQuantityString(R.plurals.magazine_info_contributor_count, contributors.size, contributors.size)
    }

    /**
     * The owner gets InviteOthers. Anyone else must be a contributor of the magazine's target, or
     * gets None. A contributor whose account's user service has an unconfirmed email gets Verify;
     * otherwise the result is InviteOthers when the magazine lets contributors invite, and Leave
     * when it does not. With no such account or service, the email check is skipped.
     */
    private fun contributorActionFor(section: Section): ContributorAction {
        val user = FlipboardManager.instance.user
        if (section.isOwnedBy(user)) return ContributorAction.InviteOthers
        val target = section.meta.magazineTarget ?: return ContributorAction.None
        if (!user.isMagazineContributor(target)) return ContributorAction.None
        val service = user.getAccount("flipboard")?.getUserService()
        return when {
            service != null && !service.getConfirmedEmail() -> ContributorAction.Verify
            section.meta.magazineContributorsCanInviteOthers -> ContributorAction.InviteOthers
            else -> ContributorAction.Leave
        }
    }

    /**
     * The button flips to Unfollow right after the call, without waiting for any result; unfollow
     * does the same the other way.
     */
    fun follow(section: Section) {
        FlipboardManager.instance.user.follow(section, true, true, NAV_FROM, null, null, section.remoteId, null)
        _followState.value = FollowState.Unfollow
    }

    fun unfollow(section: Section) {
        FlipboardManager.instance.user.unfollow(section)
        _followState.value = FollowState.Follow
    }

    fun openSettings(activity: FlipboardActivity, section: Section) {
        SectionOptionsSheet.show(activity, section, UsageEvent.MethodEventData.overflow_menu, NAV_FROM)
    }

    fun openInvite(activity: FlipboardActivity, section: Section) {
        BoardHelper.showInviteContributors(activity, section, null, NAV_FROM)
    }

    fun invite(activity: FlipboardActivity, section: Section) = openInvite(activity, section)

    /** Asks for the confirmation email again, which a contributor needs before flipping in. */
    fun verify(activity: FlipboardActivity, section: Section) {
        // Without that account or its user service, no prompt is shown.
        val service = FlipboardManager.instance.user.getAccount("flipboard")?.getUserService() ?: return
        AccountPrompts.showConfirmEmail(activity, section.sectionId, section.title, service.getEmail(), NAV_FROM, "magazine_contributor")
    }

    /** Turns the magazine's new-story notifications on or off on the server; the switch follows the server's answer. */
    fun setNotifications(enabled: Boolean) {
        val id = section?.remoteId ?: return
        // The switch is not changed here; it moves when subscribedSectionIds emits the new set.
        viewModelScope.launch { subscriptions.updateSubscriptions(enabled, listOf(id)) }
    }

    fun setShowLeave(show: Boolean) {
        leaveShown = show
    }

    fun setShowRemove(show: Boolean) {
        removeShown = show
    }

    /** Leaves the magazine as its contributor, on the server: the user is taken off its contributors. */
    fun leave(section: Section) {
        // The dialog closes before the request, even when the magazine has no target and nothing
        // is sent.
        leaveShown = false
        val user = FlipboardManager.instance.user
        val target = section.meta.magazineTarget ?: return
        disposables.add(FlipboardManager.instance.flapClient.contributorApi.removeContributor(target, user.uid)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ result ->
                if (result["success"] == true) {
                    // Reached only when success is exactly true: the magazines resync, the action
                    // drops to None, and the user is taken out of the local list, which also
                    // updates the count. Other answers and errors change nothing.
                    user.syncMagazines()
                    _contributorAction.value = ContributorAction.None
                    setContributors(_commentaries.value.filter { it.id != user.uid })
                }
            }, {}))
    }

    /** Takes the contributor off the magazine on the server, then shows the server's list. */
    fun removeContributor(section: Section, contributor: Contributor?) {
        // The dialog and the selection are cleared first; a missing target or a null contributor
        // then sends nothing. On success the whole list reloads from the server rather than being
        // filtered here, so the owner and the count refresh too.
        removeShown = false
        selectedCommentary.value = null
        val target = section.meta.magazineTarget ?: return
        if (contributor != null) disposables.add(FlipboardManager.instance.flapClient.contributorApi.removeContributor(target, contributor.id)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ loadContributors(section) }, {}))
    }

    override fun onCleared() {
        // Disposes every pending Rx request so that no answer lands after the view model is gone;
        // the viewModelScope collector is cancelled by the framework.
        disposables.dispose()
    }

    companion object {
        /**
         * Navigation origin passed with follow, settings, invite and email prompts.
         */
        private const val NAV_FROM = "magazine_view"
    }
}
