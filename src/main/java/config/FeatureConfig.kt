/*
 * Reads feature switches from the app's shared preferences; each one is on when its key has never
 * been written.
 */
package config

import flipboard.service.SharedPreferencesProvider

/** Features the server's config switches on or off, kept in the app's preferences. */
object FeatureConfig {
    /**
     * The preference keys; a key that is renamed reads as never written, so its feature turns on.
     */
    const val PREF_CORE_ACTIONS = "feature_core_actions"
    const val PREF_MAGAZINE_SUBSCRIBE = "feature_magazine_subscribe"

    /** The like/comment/flip/share bar under items and covers. */
    fun isCoreActionsEnabled(): Boolean = SharedPreferencesProvider.sharedPreferences.getBoolean(PREF_CORE_ACTIONS, true)

    /** The bell on magazine covers that subscribes to a magazine's notifications. */
    fun isMagazineSubscribeEnabled(): Boolean = SharedPreferencesProvider.sharedPreferences.getBoolean(PREF_MAGAZINE_SUBSCRIBE, true)
}
