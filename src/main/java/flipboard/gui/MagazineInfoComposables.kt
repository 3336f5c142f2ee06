/*
 * Stateless Compose pieces of the magazine info dialog. They hold no state of their own:
 * everything they show comes in as parameters, mostly values of MagazineInfoViewModel's types, and
 * every tap leaves through a callback. The follow state and the contributor action decide which
 * buttons appear, and the owner's view adds settings, invite and Edit/Done controls. Contributor
 * rows share rowBackground and round only their outer corners, so a list reads as one card.
 */
package flipboard.gui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Switch
import androidx.compose.material.Text
import androidx.compose.material.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import flipboard.app.R
import imageui.NetworkImage

/**
 * Faint translucent black behind the owner's action buttons and every contributor row, so both
 * read as the same surface.
 */
private val rowBackground = Color(0x0F000000)

/** Close on the start side; follow or unfollow on the end side for readers (not for the owner). */
@Composable
fun MagazineInfoHeader(
    followState: MagazineInfoViewModel.FollowState,
    onCloseDialog: () -> Unit,
    onFollowSection: () -> Unit
) {
    // The spacer's weight takes all free width, which pushes the follow button to the end edge
    // while Close stays at the start.
    Row(Modifier.fillMaxWidth().padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
        TextButton(onClick = onCloseDialog) { Text(stringResource(R.string.magazine_info_close)) }
        Spacer(Modifier.weight(1f))
        // Owner maps to no label, so the owner sees only Close. Follow and Unfollow each get their
        // own text, and both call the same onFollowSection.
        val label = when (followState) {
            MagazineInfoViewModel.FollowState.Follow -> R.string.magazine_info_follow
            MagazineInfoViewModel.FollowState.Unfollow -> R.string.magazine_info_unfollow
            else -> null
        }
        if (label != null) TextButton(onClick = onFollowSection) { Text(stringResource(label)) }
    }
}

/**
 * Centered title block: the title always shows, and each further line appears only when its value
 * is present, so an empty subtitle or a missing owner name leaves no blank line.
 */
@Composable
fun MagazineInfoHeaderSection(
    title: String,
    owner: MagazineInfoViewModel.Owner?,
    notificationsEnabled: Boolean,
    contributors: List<MagazineInfoViewModel.Contributor>,
    commentary: String,
    subtitle: String
) {
    Column(Modifier.fillMaxWidth().padding(horizontal = 16.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        Text(title, fontSize = 22.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
        owner?.authorDisplayName?.let { Text(stringResource(R.string.magazine_info_by_format, it), textAlign = TextAlign.Center) }
        if (subtitle.isNotEmpty()) Text(subtitle, color = Color.Gray)
        // The count text is skipped for an empty list, so a magazine with no contributors never
        // shows a zero count.
        if (contributors.isNotEmpty()) Text(commentary, color = Color.Gray)
        if (notificationsEnabled) Text(stringResource(R.string.magazine_info_notifications_on), color = Color.Gray, fontSize = 12.sp)
        Spacer(Modifier.size(8.dp))
    }
}

@Composable
fun DescriptionText(text: String) {
    Text(text, Modifier.fillMaxWidth().padding(vertical = 8.dp))
}

@Composable
fun OwnerActions(onOpenSettings: () -> Unit, onOpenInvite: () -> Unit) {
    // Both buttons take weight 1f, so they split the row evenly after the 8dp gap, whatever the
    // lengths of their labels.
    Row(Modifier.fillMaxWidth().padding(vertical = 8.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        TextButton(onClick = onOpenSettings, modifier = Modifier.weight(1f).background(rowBackground, RoundedCornerShape(8.dp))) {
            Text(stringResource(R.string.magazine_info_settings))
        }
        TextButton(onClick = onOpenInvite, modifier = Modifier.weight(1f).background(rowBackground, RoundedCornerShape(8.dp))) {
            Text(stringResource(R.string.magazine_info_invite))
        }
    }
}

@Composable
fun NotificationSection(checked: Boolean, onChange: (Boolean) -> Unit) {
    // The whole row, its text included, flips the switch.
    Row(Modifier.fillMaxWidth().toggleable(checked, onValueChange = onChange).padding(vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(stringResource(R.string.magazine_info_notifications), Modifier.weight(1f))
        // onCheckedChange is null, so the switch takes no clicks of its own; the row's toggleable
        // handles each tap once, and the switch only draws the checked value.
        Switch(checked = checked, onCheckedChange = null)
    }
}

/** The contributors title with the action the user can take, and Edit/Done for the owner's list. */
@Composable
fun ContributorHeader(
    followState: MagazineInfoViewModel.FollowState,
    contributorAction: MagazineInfoViewModel.ContributorAction,
    hasContributors: Boolean,
    expanded: Boolean,
    onAction: () -> Unit,
    onToggle: () -> Unit
) {
    Row(Modifier.fillMaxWidth().padding(top = 16.dp, bottom = 8.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(stringResource(R.string.magazine_info_contributors), Modifier.weight(1f), fontWeight = FontWeight.Bold)
        // None maps to no button. The other actions each get one button, and all of them call
        // onAction, so the caller decides what Verify, Invite others or Leave does.
        val action = when (contributorAction) {
            MagazineInfoViewModel.ContributorAction.Verify -> R.string.magazine_info_verify
            MagazineInfoViewModel.ContributorAction.InviteOthers -> R.string.magazine_info_invite_others
            MagazineInfoViewModel.ContributorAction.Leave -> R.string.magazine_info_leave
            else -> null
        }
        if (action != null) TextButton(onClick = onAction) { Text(stringResource(action)) }
        // Edit/Done shows only for the owner and only when there is someone to edit; expanded true
        // shows Done and false shows Edit.
        if (followState == MagazineInfoViewModel.FollowState.Owner && hasContributors) {
            TextButton(onClick = onToggle) {
                Text(stringResource(if (expanded) R.string.magazine_info_done else R.string.magazine_info_edit))
            }
        }
    }
}

/** One person of the magazine; rows of a list share one card, rounded at its first and last row. */
@Composable
fun ContributorItem(
    name: String?,
    description: String?,
    imageUrl: String?,
    isEditing: Boolean,
    isFirst: Boolean,
    isLast: Boolean,
    isOwner: Boolean = false,
    onClick: () -> Unit,
    onRemove: () -> Unit
) {
    // Only the outer corners round. A lone row (first and last) gets 12dp on all four corners, the
    // first of three rows gets 12dp on top and square bottom corners, and a middle row is square,
    // so stacked rows look like one card.
    val top = if (isFirst) 12.dp else 0.dp
    val bottom = if (isLast) 12.dp else 0.dp
    Row(
        Modifier.fillMaxWidth()
            .background(rowBackground, RoundedCornerShape(top, top, bottom, bottom))
            .clickable(onClick = onClick)
            .padding(12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // 40dp avatar, cropped to fill and clipped to a circle.
        NetworkImage(imageUrl, name, Modifier.size(40.dp).clip(CircleShape), Alignment.Center, ContentScale.Crop)
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            // A null name gives an empty line rather than no line.
            Text(name ?: "", fontWeight = FontWeight.Bold)
            // The owner row shows the owner label in place of any description; other rows show the
            // description, cut to two lines, and only when it is non-empty.
            if (isOwner) Text(stringResource(R.string.magazine_info_owner), color = Color.Gray, fontSize = 12.sp)
            else if (!description.isNullOrEmpty()) Text(description, color = Color.Gray, fontSize = 12.sp, maxLines = 2)
        }
        // Remove appears only while editing and never on the owner's row.
        if (isEditing && !isOwner) TextButton(onClick = onRemove) { Text(stringResource(R.string.magazine_info_remove)) }
    }
}
