/*
 * Ignores the event and always calls the stored two-flag callback with true then false.
 */
package flipboard.gui.section

import core.ActionEvent

internal class TruePairDispatcher(
    private val flagsCallback: (Boolean, Boolean) -> Unit
) : (ActionEvent) -> Unit {
    override fun invoke(it: ActionEvent) = dispatchTrueFalse(it)

    fun dispatchTrueFalse(it: ActionEvent) {
        flagsCallback(true, false)
    }
}
