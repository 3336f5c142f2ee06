/*
 * Shows a dialog about one magazine section, drawn with Compose, whose state all comes from a
 * MagazineInfoViewModel bound to that section. The section comes from newInstance, or is looked up
 * again by the remote id in the arguments when the system recreates the fragment. onCreate then
 * starts the view model. Header buttons, owner actions, the notification switch and contributor
 * rows each forward taps to the view model. Leaving the magazine and removing a contributor go
 * through confirmation dialogs that appear when the view model's showLeave or showRemove flags
 * turn on.
 */
package flipboard.gui

import android.os.Bundle
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.fragment.app.viewModels
import com.flipboard.data.models.ValidSectionLink
import flipboard.activities.FlipboardActivity
import flipboard.core.R
import flipboard.core.ui.ConfirmationDialog
import flipboard.model.toValidSectionLink
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.settings.NotificationFeature
import flipboard.app.R as AppR

/**
 * MagazineInfoDialog is a Fragment that displays a dialog with information about a magazine.
 * It uses Jetpack Compose for its UI.
 */
class MagazineInfoDialog : BaseDialogFragment() {
    /** The magazine; a dialog that the system recreates finds it again by the id in its arguments. */
    private lateinit var section: Section

    /**
     * Compose content of the dialog, showing the magazine information.
     */
    override val dialogContent: @Composable () -> Unit = {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .background(colorResource(R.color.dialog_background)),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // Each collectAsState subscribes this composable to one view model flow, so a new
            // emitted value recomposes the column with that value.
            val title = viewModel.title.collectAsState().value
            val subtitle = viewModel.subtitle.collectAsState().value
            val description = viewModel.description.collectAsState().value
            val contributors = viewModel.commentaries.collectAsState().value
            val followState = viewModel.followState.collectAsState().value
            val contributorAction = viewModel.contributorAction.collectAsState().value
            val magazineOwner = viewModel.owner.collectAsState().value
            val notificationsEnabled = viewModel.notificationsEnabled.collectAsState().value
            val commentary = viewModel.commentary.collectAsState().value
            // Delegated with by, so the switch reads a Compose State from the view model rather
            // than a collected flow.
            val notificationSwitchOn by viewModel.notificationSwitchState
            // Held with remember, so the contributor expand toggle lasts only while this content
            // stays composed and starts collapsed again afterwards.
            var contributorsExpanded by remember { mutableStateOf(false) }

            // The follow button's action depends on the current followState: Follow calls follow
            // and Unfollow calls unfollow. Every other state, such as Owner, makes the tap do
            // nothing.
            MagazineInfoHeader(
                followState,
                onCloseDialog = { dialog?.onBackPressed() },
                onFollowSection = {
                    when (followState) {
                        MagazineInfoViewModel.FollowState.Follow -> viewModel.follow(section)
                        MagazineInfoViewModel.FollowState.Unfollow -> viewModel.unfollow(section)
                        else -> {}
                    }
                }
            )

            MagazineInfoHeaderSection(
                title,
                magazineOwner,
                notificationsEnabled,
                contributors,
                commentary,
                subtitle
            )

            // weight(1f, fill = true) gives this inner column whatever height the header rows
            // leave in the outer column, so only the list below scrolls.
            Column(
                modifier = Modifier
                    .background(colorResource(R.color.dialog_background))
                    .fillMaxSize()
                    .weight(1f, fill = true)
            ) {
                LazyColumn(
                    modifier = Modifier.fillMaxWidth(),
                    contentPadding = PaddingValues(horizontal = 16.dp)
                ) {
                    // The description row is added only for a non-empty description, so an empty
                    // string leaves no blank item.
                    if (description.isNotEmpty()) {
                        item(key = "description") {
                            DescriptionText(description)
                        }
                    }

                    // Settings and invite rows appear only to the owner. Each tap first checks
                    // that the fragment is still attached to an activity and casts it to
                    // FlipboardActivity, which the view model needs.
                    if (followState == MagazineInfoViewModel.FollowState.Owner) {
                        item(key = "ownerActions") {
                            OwnerActions(
                                onOpenSettings = {
                                    val act = activity
                                    if (act != null) viewModel.openSettings(
                                        act as FlipboardActivity,
                                        section
                                    )
                                },
                                onOpenInvite = {
                                    val act = activity
                                    if (act != null) viewModel.openInvite(
                                        act as FlipboardActivity,
                                        section
                                    )
                                }
                            )
                        }
                    }

                    // The notification row exists only while the feature check passes. Flipping
                    // the switch hands the new boolean straight to setNotifications.
                    if (NotificationFeature.isEnabled()) {
                        item(key = "notificationSection") {
                            NotificationSection(
                                notificationSwitchOn,
                                onChange = { viewModel.setNotifications(it) }
                            )
                        }
                    }

                    // The contributor header is always shown. Its button runs whichever action the
                    // view model chose. Leave does not leave at once: it only raises showLeave,
                    // and the confirmation dialog does the real leave.
                    item(key = "contributorHeader") {
                        ContributorHeader(
                            followState = followState,
                            contributorAction,
                            contributors.isNotEmpty(),
                            expanded = contributorsExpanded,
                            onAction = {
                                when (contributorAction) {
                                    MagazineInfoViewModel.ContributorAction.Verify -> {
                                        val act = activity as FlipboardActivity
                                        viewModel.verify(act, section)
                                    }
                                    MagazineInfoViewModel.ContributorAction.InviteOthers -> {
                                        val act = activity as FlipboardActivity
                                        viewModel.invite(act, section)
                                    }
                                    MagazineInfoViewModel.ContributorAction.Leave -> viewModel.setShowLeave(
                                        true
                                    )
                                    else -> {}
                                }
                            },
                            onToggle = { contributorsExpanded = !contributorsExpanded }
                        )
                    }

                    // The owner row is drawn before all contributors and is always marked first.
                    // It is also marked last only when there are no contributors, so the rounded
                    // list edges stay right.
                    if (magazineOwner != null) {
                        item(key = "ownerItem") {
                            ContributorItem(
                                name = magazineOwner.authorDisplayName,
                                description = null,
                                imageUrl = magazineOwner.authorImage?.getLargestAvailableUrl(),
                                isEditing = false,
                                isFirst = true,
                                isLast = contributors.isEmpty(),
                                isOwner = true,
                                onClick = {
                                    val profileSectionLink = section.meta.getProfileSectionLink()
                                    openSectionLink(profileSectionLink?.toValidSectionLink())
                                },
                                onRemove = {}
                            )
                        }
                    }

                    // Items are keyed by contributor id, and a missing id becomes "". LazyColumn
                    // needs keys to be unique, so at most one contributor in the list may lack an
                    // id.
                    itemsIndexed(
                        contributors,
                        key = { _, item -> item.id ?: "" }
                    ) { index, contributor ->
                        val isFirst = index == 0 && magazineOwner == null
                        // With an owner and three contributors, index 0 is not first because the
                        // owner row is, and index 2 is last. Without an owner, index 0 is first.
                        // The remove action stores the contributor in selectedCommentary before it
                        // raises showRemove, because the confirmation dialog reads that selection.
                        val isLast = index == contributors.size - 1
                        ContributorItem(
                            name = contributor.authorDisplayName ?: "",
                            description = contributor.description,
                            imageUrl = contributor.authorImage?.url,
                            isEditing = contributorsExpanded,
                            isFirst = isFirst,
                            isLast = isLast,
                            onClick = {
                                val sectionLink = contributor.sectionLinks
                                    ?.firstOrNull { validSectionLink -> validSectionLink.isProfile }
                                openSectionLink(sectionLink)
                            },
                            onRemove = {
                                viewModel.selectedCommentary.value = contributor
                                viewModel.setShowRemove(true)
                            }
                        )
                    }
                    // Adds 16dp of empty space below the last item so the list does not end flush
                    // with the dialog edge.
                    item(key = "bottomSpacer") {
                        Spacer(modifier = Modifier.height(16.dp))
                    }
                }
            }

            // Confirmation dialogs, shown when the view model asks for them.
            displayConfirmRemoveContributorDialog()
            // An untitled section puts an empty string into the leave message.
            displayConfirmLeaveMagazineDialog(section.title ?: "")
        }
    }

    /**
     * ViewModel for the magazine info dialog, which contains the data and logic for the dialog.
     */
    private val viewModel: MagazineInfoViewModel by viewModels()

    /**
     * Initializes the view model with the section.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        // A fragment built by newInstance already has section set. One rebuilt by the system does
        // not, so it is looked up again by the remote id saved in the arguments.
        super.onCreate(savedInstanceState)
        if (!::section.isInitialized) {
            section = FlipboardManager.instance.user.findOrCreateSection(requireArguments().getString(ARG_SECTION_ID), null, null, null, null, false)
        }

        // Runs on every onCreate, so the view model is bound to the section before dialogContent
        // first reads its flows.
        viewModel.initialize(section)
    }

    companion object Companion {
        /**
         * Sets the field for immediate use and also stores the remote id in the arguments, since
         * only the arguments survive when the system recreates the fragment.
         */
        fun newInstance(section: Section): MagazineInfoDialog {
            return MagazineInfoDialog().also {
                it.section = section
                it.arguments = Bundle().apply { putString(ARG_SECTION_ID, section.remoteId) }
            }
        }

        /**
         * The argument key shared by newInstance, which writes it, and onCreate, which reads it.
         */
        private const val ARG_SECTION_ID = "section_id"
    }

    /**
     * Displays a confirmation dialog when leaving a magazine.
     */
    @Composable
    private fun displayConfirmLeaveMagazineDialog(magazineTitle: String) {
        // Shown while the view model's showLeave flag is true. Dismissing clears the flag, and
        // confirming asks the view model to leave this section.
        AnimatedVisibility(visible = viewModel.showLeave) {
            ConfirmationDialog(
                onDismissRequest = { viewModel.setShowLeave(false) },
                confirmText = stringResource(R.string.leave),
                onConfirm = { viewModel.leave(section) },
                dismissText = stringResource(R.string.cancel),
                title = { Text(stringResource(R.string.leave_magazine_title)) },
                text = { Text(stringResource(AppR.string.leave_magazine_confirmation, magazineTitle)) }
            )
        }
    }

    /**
     * Displays a confirmation dialog when removing a contributor
     */
    @Composable
    private fun displayConfirmRemoveContributorDialog() {
        // Shown while showRemove is true. Confirming removes the contributor held in
        // selectedCommentary, and dismissing clears that selection. The message falls back to an
        // empty name when nothing is selected.
        AnimatedVisibility(visible = viewModel.showRemove) {
            ConfirmationDialog(
                onDismissRequest = { viewModel.setShowRemove(false) },
                confirmText = stringResource(R.string.remove),
                onConfirm = {
                    viewModel.removeContributor(
                        section,
                        viewModel.selectedCommentary.value
                    )
                },
                dismissText = stringResource(R.string.cancel),
                onDismiss = { viewModel.selectedCommentary.value = null },
                title = { Text(stringResource(R.string.remove_contributor_title)) },
                text = {
                    val name = viewModel.selectedCommentary.value?.authorDisplayName ?: ""
                    Text(stringResource(R.string.remove_contributor_confirmation, name))
                }
            )
        }
    }

    /**
     * Opens the given section link, if there is one.
     */
    private fun openSectionLink(link: ValidSectionLink?) {
        // Does nothing when the fragment has no context, for example once it is detached, or when
        // no link was found. Otherwise it opens the link tagged with the "magazine_view" source.
        val context = getContext() ?: return
        link?.let {
            viewModel.linkOpener.open(context, it, "magazine_view")
        }
    }
}
