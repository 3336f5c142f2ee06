/*
 * Every entry point ends in the same FastSectionSwitcher, built for the section with the caller's
 * navFrom and shown at once. Customizing a board and opening a community group differ only in the
 * name callers use.
 */
package flipboard.gui.board

import flipboard.activities.FlipboardActivity
import flipboard.gui.section.FastSectionSwitcher
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent

/** Opens the switcher of a board or community: its sources and the sections around it. */
fun openBoardSwitcher(activity: FlipboardActivity, section: Section, navFrom: String) {
    // navFrom is passed by name, so the switcher's other parameters keep their defaults.
    FastSectionSwitcher(activity, section, navFrom = navFrom).show()
}

/** Opens a board's switcher, where its sources are added and removed. */
object BoardCustomizer {
    fun open(activity: FlipboardActivity, section: Section, method: UsageEvent.MethodEventData, navFrom: String) {
        openBoardSwitcher(activity, section, navFrom)
    }
}

/** Opens a community group from its cover or carousel card. */
object CommunityGroupLauncher {
    fun open(activity: FlipboardActivity, section: Section, method: UsageEvent.MethodEventData, navFrom: String) {
        openBoardSwitcher(activity, section, navFrom)
    }
}
