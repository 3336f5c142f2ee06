/*
 * Exposes the one static bus held by User under a second name; @JvmField lets Java read it as a
 * plain static field.
 */
package flipboard.service

/**
 * The hub of changes to what the user has: the same bus as [User.events], so a [SectionAddedEvent]
 * reaches everyone listening for [SectionFollowEvent]s. (Not the server model flipboard.model.UserState.)
 */
object UserState {
    @JvmField
    val events: EventBus<Any> = User.USER_EVENTS
}
