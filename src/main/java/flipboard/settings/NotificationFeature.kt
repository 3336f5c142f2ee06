/*
 * Reads the flag from the main preferences file and defaults to on when it is unset;
 * SharedPreferencesProvider.init must have run first.
 */
package flipboard.settings

import flipboard.service.SharedPreferencesProvider

/** Whether the user gets notifications about magazines they follow: the setting of that name. */
object NotificationFeature {
    const val PREF_NOTIFICATIONS = "pref_key_notifications_enabled"

    fun isEnabled(): Boolean = SharedPreferencesProvider.sharedPreferences.getBoolean(PREF_NOTIFICATIONS, true)
}
