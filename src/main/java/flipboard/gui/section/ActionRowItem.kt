/*
 * Describes a list row with a title, optional subtitle and action, of view type 0.
 */
package flipboard.gui.section

class ActionRowItem(
    val title: String?,
    val subtitle: String? = null,
    val doAction: () -> Unit = {}
) : RowItemBase(0)
