package flipboard.gui.section

import kotlin.jvm.internal.Ref

internal class TwoFlagSetter(
    private val first: Ref.BooleanRef,
    private val second: Ref.BooleanRef
) : (Boolean, Boolean) -> Unit {
    override fun invoke(firstValue: Boolean, secondValue: Boolean) = setFlags(firstValue, secondValue)

    /**
     * Writes both flags into the shared refs, so whoever created them sees the values afterwards.
     */
    fun setFlags(firstValue: Boolean, secondValue: Boolean) {
        first.element = firstValue
        second.element = secondValue
    }
}
