/*
 * Holds the settings for one count badge action: its type, label and icon resources, an optional
 * selected state with its own icon and tint, how the count shows, and whether it animates.
 */
package flipboard.gui.section

/**
 * selectedIconRes defaults to iconRes unless given; countDisplay defaults to INVISIBLE_IF_ZERO.
 */
internal class CountBadgeConfig(
    val type: CoreActionType,
    val labelRes: Int,
    val iconRes: Int,
    val hasSelectedState: Boolean = false,
    val selectedIconRes: Int = iconRes,
    val tintSelectedIcon: Boolean = true,
    val countDisplay: VisibilityMode = VisibilityMode.INVISIBLE_IF_ZERO,
    val isAnimated: Boolean = false,
) {

    enum class VisibilityMode {
        ALWAYS_GONE,
        INVISIBLE_IF_ZERO
    }
}
