package invite

/** The same invite store under the package some screens import it from. */
typealias InviteManager = invites.InviteManager
