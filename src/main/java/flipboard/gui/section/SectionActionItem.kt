package flipboard.gui.section

/**
 * Carries an action's name, optional label, order value and callback to run.
 */
internal class SectionActionItem(
    val actionName: String,
    val label: String?,
    val order: Int,
    val doAction: () -> Unit
) : RowItemBase(1)
