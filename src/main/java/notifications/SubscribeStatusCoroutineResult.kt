package notifications

import flipboard.service.SharedPreferencesProvider
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow

/** Which sections the user gets notifications for (the bell on magazine covers). */
interface SubscribeStatusCoroutineResult {
    /** The subscribed section ids, as they change. */
    val subscribedSectionIds: Flow<List<String>>

    /** Loads the subscriptions. */
    suspend fun initialize()

    /** Subscribes to (or unsubscribes from) the sections; true when that succeeded. */
    suspend fun updateSubscriptions(subscribe: Boolean, sectionIds: List<String>): Boolean
}

/** The subscriptions kept in the app's preferences. */
class LocalSubscriptions : SubscribeStatusCoroutineResult {
    private val ids = MutableStateFlow<List<String>>(emptyList())

    override val subscribedSectionIds: Flow<List<String>> = ids.asStateFlow()

    override suspend fun initialize() {
        ids.value = SharedPreferencesProvider.sharedPreferences.getStringSet(PREF_SUBSCRIBED, emptySet()).orEmpty().sorted()
    }

    override suspend fun updateSubscriptions(subscribe: Boolean, sectionIds: List<String>): Boolean {
        val updated = if (subscribe) (ids.value + sectionIds).distinct() else ids.value - sectionIds.toSet()
        val saved = SharedPreferencesProvider.sharedPreferences.edit().putStringSet(PREF_SUBSCRIBED, updated.toSet()).commit()
        if (saved) ids.value = updated.sorted()
        return saved
    }

    companion object {
        const val PREF_SUBSCRIBED = "pref_key_subscribed_sections"
    }
}
