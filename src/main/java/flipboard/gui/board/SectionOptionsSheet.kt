/*
 * Builds option lists for sections, boards and magazines through one row-adding callback.
 * SectionOptions decides which rows apply and passes each as a string resource and an action to an
 * add function. SectionOptionsSheet turns these into tappable rows of a bottom sheet, and
 * BoardMenus into popup menu items. Callers add rows in the order they should appear and call show
 * last.
 */
package flipboard.gui.board

import android.util.TypedValue
import android.widget.LinearLayout
import android.widget.TextView
import com.google.android.material.bottomsheet.BottomSheetDialog
import flipboard.activities.FlipboardActivity
import flipboard.app.R
import flipboard.gui.ActionPopupMenu
import flipboard.gui.MagazineInfoDialog
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.SectionActionHelper

/** A bottom sheet of options for a section: a row per option, each closing the sheet. */
class SectionOptionsSheet(private val activity: FlipboardActivity) {
    /**
     * One dialog per sheet instance; each caller builds a new sheet for each showing.
     */
    private val dialog = BottomSheetDialog(activity)
    private val list = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }

    fun addOption(titleRes: Int, onClick: () -> Unit) {
        // 16dp in pixels, e.g. 48px at density 3, used on all four sides of the row.
        val padding = (activity.resources.displayMetrics.density * 16).toInt()
        val row = TextView(activity)
        row.setText(titleRes)
        row.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
        row.setPadding(padding, padding, padding, padding)
        row.setOnClickListener {
            // The sheet is dismissed before the action runs, so the screen, dialog or sheet the
            // action opens is not covered by it.
            dialog.dismiss()
            onClick()
        }
        list.addView(row)
    }

    fun show() {
        // The list becomes the content only here, after all rows have been added.
        dialog.setContentView(list)
        dialog.show()
    }

    companion object {
        /** The options every section has: follow or unfollow, its info, and reporting it. */
        fun show(activity: FlipboardActivity, section: Section, method: UsageEvent.MethodEventData, navFrom: String) {
            val sheet = SectionOptionsSheet(activity)
            SectionOptions.forEach(activity, section, navFrom, true, sheet::addOption)
            sheet.show()
        }
    }
}

/** The option rows shared by the section sheets and menus. */
internal object SectionOptions {
    fun forEach(activity: FlipboardActivity, section: Section, navFrom: String, showUnfollow: Boolean, add: (Int, () -> Unit) -> Unit) {
        val user = FlipboardManager.instance.user
        // An unfollowed section always gets a follow row; a followed one gets unfollow only when
        // showUnfollow is true, otherwise no follow row at all.
        if (!section.isFollowing) {
            add(R.string.options_follow) { user.follow(section, true, true, navFrom, null, null, section.remoteId, null) }
        } else if (showUnfollow) {
            add(R.string.options_unfollow) { user.unfollow(section) }
        }
        // The info row is always present.
        add(R.string.options_section_info) { SectionActionHelper.showSectionInfo(section, activity) }
        val remoteId = section.remoteId
        // Copied to a local so the null check smart-casts; a section without a remote id gets no
        // report row.
        if (remoteId != null) {
            add(R.string.options_report) { SectionActionHelper.Reporting.report(activity, remoteId, section.meta.getAuthorUsername(), section) }
        }
    }

    fun magazine(activity: FlipboardActivity, section: Section, navFrom: String, add: (Int, () -> Unit) -> Unit) {
        // The magazine's info row always comes first among the magazine rows.
        add(R.string.options_magazine_info) {
            MagazineInfoDialog.newInstance(section).show(activity.supportFragmentManager, "Magazine Info")
        }
        // Whether invite shows follows BoardHelper.canInviteContributors.
        if (BoardHelper.canInviteContributors(section)) {
            add(R.string.options_invite_contributors) { BoardHelper.showInviteContributors(activity, section, null, navFrom) }
        }
        val target = section.meta.magazineTarget
        // Leaving is offered only to a contributor who isn't the owner; an owner, or a magazine
        // without a target, never gets this row.
        if (target != null && !section.isOwnedBy(FlipboardManager.instance.user) && FlipboardManager.instance.user.isContributor(target)) {
            add(R.string.leave_magazine) { flipboard.gui.section.removeSelfFromContributors(activity, section) }
        }
    }

    fun board(activity: FlipboardActivity, section: Section, method: UsageEvent.MethodEventData, navFrom: String, add: (Int, () -> Unit) -> Unit) {
        // A board has only one extra row, editing its sources.
        add(R.string.options_edit_sources) { BoardCustomizer.open(activity, section, method, navFrom) }
    }
}

/** A board's options: edit its sources, then the section options. */
object BoardOptions {
    /**
     * The board row is added before the shared section rows, so it is listed first.
     */
    fun show(activity: FlipboardActivity, section: Section, method: UsageEvent.MethodEventData, navFrom: String) {
        val sheet = SectionOptionsSheet(activity)
        SectionOptions.board(activity, section, method, navFrom, sheet::addOption)
        SectionOptions.forEach(activity, section, navFrom, true, sheet::addOption)
        sheet.show()
    }
}

/** A magazine's options: its info, inviting contributors, then the section options. */
object MagazineOptions {
    fun show(activity: FlipboardActivity, section: Section, magazine: flipboard.service.Magazine, method: UsageEvent.MethodEventData, navFrom: String) {
        MagazineMenus.showOverflowMenu(activity, section, magazine, method, navFrom)
    }
}

/**
 * Builds the magazine overflow sheet: the magazine rows, then the section rows with unfollow, the
 * same list BoardUtil.showOverflowMenu builds.
 */
object MagazineMenus {
    fun showOverflowMenu(activity: FlipboardActivity, section: Section, magazine: flipboard.service.Magazine, method: UsageEvent.MethodEventData, navFrom: String) {
        val sheet = SectionOptionsSheet(activity)
        SectionOptions.magazine(activity, section, navFrom, sheet::addOption)
        SectionOptions.forEach(activity, section, navFrom, true, sheet::addOption)
        sheet.show()
    }
}

/** Adds the board or magazine items to a screen's overflow menu; each calls [onDismiss] after it ran. */
object BoardMenus {
    fun addBoardItems(menu: ActionPopupMenu, activity: FlipboardActivity, section: Section, method: UsageEvent.MethodEventData, navFrom: String, onDismiss: () -> Unit) {
        // Each action is wrapped so onDismiss runs right after it; only the board or magazine rows
        // go into the menu, never the shared section rows.
        SectionOptions.board(activity, section, method, navFrom) { title, action -> menu.addItem(title) { action(); onDismiss() } }
    }

    fun addMagazineItems(menu: ActionPopupMenu, activity: FlipboardActivity, section: Section, method: UsageEvent.MethodEventData, navFrom: String, onDismiss: () -> Unit) {
        SectionOptions.magazine(activity, section, navFrom) { title, action -> menu.addItem(title) { action(); onDismiss() } }
    }
}
