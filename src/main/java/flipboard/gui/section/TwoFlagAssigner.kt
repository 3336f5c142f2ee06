/*
 * Writes the two callback arguments, in order, into the two shared BooleanRef holders so that
 * other code holding the same refs sees the new values.
 */
package flipboard.gui.section

import kotlin.jvm.internal.Ref

internal class TwoFlagAssigner(
    private val first: Ref.BooleanRef,
    private val second: Ref.BooleanRef
) : (Boolean, Boolean) -> Unit {
    override fun invoke(a1: Boolean, a2: Boolean) = assignFlags(a1, a2)

    fun assignFlags(a1: Boolean, a2: Boolean) {
        first.element = a1
        second.element = a2
    }
}
