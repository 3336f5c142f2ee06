package flipboard.consent

import flipboard.service.EventBus
import flipboard.service.SharedPreferencesProvider

/**
 * The user's answer to the ads consent question. Where consent is required, ads wait for the answer;
 * [consentReady] tells them when it is given.
 */
object ConsentHelper {
    const val PREF_CONSENT_REQUIRED = "pref_key_consent_required"
    const val PREF_CONSENT_ANSWERED = "pref_key_consent_answered"

    /** Posts once the user has answered. */
    @JvmField
    val consentReady = EventBus<Unit>()

    fun isWaitingForConsent(): Boolean {
        val prefs = SharedPreferencesProvider.sharedPreferences
        return prefs.getBoolean(PREF_CONSENT_REQUIRED, false) && !prefs.getBoolean(PREF_CONSENT_ANSWERED, false)
    }
}
