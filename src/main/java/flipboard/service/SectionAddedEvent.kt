package flipboard.service

/** The user gained a section (such as a board they created); posted on [UserState.events]. */
class SectionAddedEvent(val user: CurrentUser, val remoteid: String)
