package flipboard.gui.section

/**
 * A list row; [viewType] tells which kind of row it is
 */
sealed class RowItemBase(val viewType: Int)
