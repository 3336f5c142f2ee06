/*
 * Undoes a source mute for the event's item: it unmutes that item's source domain and then
 * announces the change.
 */
package flipboard.gui.section

import flipboard.service.CurrentUser

internal class UnmuteSourceAction(
    private val currentUser: CurrentUser,
    private val event: CurrentUser.ItemEvent
) : () -> Unit {
    override fun invoke() {
        currentUser.unmuteSource(listOf(event.item.sourceDomain))
        // The UNMUTED_SOURCE event is posted after the unmute call, so listeners see the unmuted
        // state.
        currentUser.events.post(CurrentUser.ItemEvent(CurrentUser.EventType.UNMUTED_SOURCE, event.item))
    }
}
