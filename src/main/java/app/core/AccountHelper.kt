/*
 * Reports whether the current user is logged in and opens the account update screen, passing on
 * where the navigation came from.
 */
package app.core

import android.content.Intent
import flipboard.activities.FlipboardActivity
import flipboard.activities.UpdateAccountActivity
import flipboard.service.FlipboardManager

/** The signed-in user's Flipboard account. */
object AccountHelper {
    fun isLoggedIn(): Boolean = FlipboardManager.instance.currentUser.isLoggedIn

    /** Opens the account's content settings. */
    fun showSettings(activity: FlipboardActivity, navFrom: String) {
        // navFrom travels as the "flipboard_nav_from" extra, so the opened screen can read how it
        // was reached.
        activity.startActivity(Intent(activity, UpdateAccountActivity::class.java).putExtra("flipboard_nav_from", navFrom))
    }
}
