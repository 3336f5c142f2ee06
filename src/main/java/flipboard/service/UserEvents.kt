/*
 * Plain event classes with no behavior; two carry an optional magazine id, and the rest signal by
 * their type alone.
 */
package flipboard.service

/** Changes to the user, posted on [CurrentUser.getBus]: their magazines were reloaded (the one just joined, if any). */
class AccountEvent(val magazineId: String?)

/** A section of the user's changed (the magazine, if it is one). */
class SectionEvent(val magazineId: String?)

class LogoutEvent

/** The user followed or unfollowed a section. */
class FollowEvent

/** The user's account (name, username, avatar) was reloaded. */
class ProfileUpdatedEvent

class LikeEvent
