package flipboard.gui.section

/**
 * overflowCount defaults to maxCount unless given; countDisplay defaults to INVISIBLE_IF_ZERO.
 */
internal class CountBadgeConfig(
    val type: CoreActionType,
    val count: Int,
    val maxCount: Int,
    val compact: Boolean = false,
    val overflowCount: Int = maxCount,
    val visible: Boolean = true,
    val countDisplay: VisibilityMode = VisibilityMode.INVISIBLE_IF_ZERO,
    val animated: Boolean = false,
) {

    enum class VisibilityMode {
        ALWAYS_GONE,
        INVISIBLE_IF_ZERO
    }
}
