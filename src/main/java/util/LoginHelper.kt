/*
 * Reads the current user's uid from the manager on every call.
 */
package util

import flipboard.service.FlipboardManager

/** Whether the user must sign in first: true while the user has no account (uid "0"). */
object LoginHelper {
    fun needsLogin(): Boolean = FlipboardManager.instance.user.uid == "0"
}
