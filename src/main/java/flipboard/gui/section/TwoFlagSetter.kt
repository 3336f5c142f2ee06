/*
 * Writes the two callback arguments, in order, into the two shared BooleanRef holders, just as
 * TwoFlagAssigner does.
 */
package flipboard.gui.section

import kotlin.jvm.internal.Ref

internal class TwoFlagSetter(
    private val first: Ref.BooleanRef,
    private val second: Ref.BooleanRef
) : (Boolean, Boolean) -> Unit {
    override fun invoke(a1: Boolean, a2: Boolean) = setFlags(a1, a2)

    fun setFlags(a1: Boolean, a2: Boolean) {
        first.element = a1
        second.element = a2
    }
}
