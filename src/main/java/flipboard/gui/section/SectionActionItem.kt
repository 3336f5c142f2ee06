package flipboard.gui.section

/**
 * Carries an action's name, optional label, icon and callback to run.
 */
internal class SectionActionItem(
    val actionName: String,
    val label: String?,
    val iconResId: Int,
    val doAction: () -> Unit
) : RowItemBase(1)
