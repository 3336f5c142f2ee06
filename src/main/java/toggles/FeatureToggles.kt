/*
 * Holds one rollout switch that is read from shared preferences on every access, so a changed
 * preference applies at the next read, and an unset one means on.
 */
package toggles

import flipboard.service.SharedPreferencesProvider

/** Switches for features being rolled out, kept in the app's preferences. */
object FeatureToggles {
    const val PREF_MAGAZINE_INFO = "toggle_magazine_info"

    /** Tapping a magazine's masthead opens the magazine info dialog rather than the section switcher. */
    val magazineInfoEnabled: Boolean
        get() = SharedPreferencesProvider.sharedPreferences.getBoolean(PREF_MAGAZINE_INFO, true)
}
