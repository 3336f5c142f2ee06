package flipboard.gui.section

import kotlin.jvm.internal.Ref

internal class TwoFlagAssigner(
    private val first: Ref.BooleanRef,
    private val second: Ref.BooleanRef
) : (Boolean, Boolean) -> Unit {
    override fun invoke(firstValue: Boolean, secondValue: Boolean) = assignFlags(firstValue, secondValue)

    /**
     * Writes both flags into the shared refs, so whoever created them sees the values afterwards.
     */
    fun assignFlags(firstValue: Boolean, secondValue: Boolean) {
        first.element = firstValue
        second.element = secondValue
    }
}
