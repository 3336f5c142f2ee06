package flipboard.model

/**
 * An invitation to contribute to a magazine. Equality is identity, so [invalidInvite] is told
 * apart from real invites.
 */
class Invite(
    var title: String? = null,
    var description: String? = null,
    var image: Image? = null,
    var authorDisplayName: String? = null,
    var magazineTarget: String? = null,
    var inviteToken: String? = null,
    var inviteFailureMessage: String? = null,
    /** The topic of a group magazine's invite: the joined magazine is tied to the user's board for it. */
    var rootTopicId: String? = null,
)

/** Stands for an invite link that could not be accepted; shown once as a failure, then cleared. */
val invalidInvite: Invite = Invite()
