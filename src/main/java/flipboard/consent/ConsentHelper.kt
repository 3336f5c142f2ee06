/*
 * Keeps consent in three boolean preferences: required, answered and personalized.
 * isWaitingForConsent is true only while required is set and answered is not. showConsent's dialog
 * writes answered and personalized together, then posts consentReady. Nothing here sets the
 * required flag.
 */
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

    /**
     * False when the preference was never written.
     */
    fun isConsentRequired(): Boolean = SharedPreferencesProvider.sharedPreferences.getBoolean(PREF_CONSENT_REQUIRED, false)

    /** The privacy settings can always be shown. */
    fun isPrivacyAvailable(): Boolean = true

    /** Asks the ads personalization question; the answer is kept and [consentReady] posts. */
    fun showConsent(activity: flipboard.activities.FlipboardActivity) {
        // Both buttons go through this lambda, so answered is never written without a personalized
        // value. Closing the dialog without a button writes nothing and posts nothing.
        val answer = { personalized: Boolean ->
            SharedPreferencesProvider.sharedPreferences.edit()
                .putBoolean(PREF_CONSENT_ANSWERED, true).putBoolean(PREF_CONSENT_PERSONALIZED, personalized).apply()
            consentReady.post(Unit)
        }
        androidx.appcompat.app.AlertDialog.Builder(activity)
            .setTitle(res.R.string.consent_title)
            .setMessage(res.R.string.consent_message)
            .setPositiveButton(res.R.string.consent_accept) { _, _ -> answer(true) }
            .setNegativeButton(res.R.string.consent_decline) { _, _ -> answer(false) }
            .show()
    }

    const val PREF_CONSENT_PERSONALIZED = "pref_key_consent_personalized"

    fun isWaitingForConsent(): Boolean {
        val prefs = SharedPreferencesProvider.sharedPreferences
        // For example, required true and answered false gives true; after either button it gives
        // false.
        return prefs.getBoolean(PREF_CONSENT_REQUIRED, false) && !prefs.getBoolean(PREF_CONSENT_ANSWERED, false)
    }
}
