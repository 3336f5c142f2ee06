/*
 * Keeps the section ids the user gets notifications for in a StateFlow that is refreshed from the
 * server. Both initialize and updateSubscriptions go through call. call runs the request on the IO
 * dispatcher, blocks for its first answer, and replaces the list only when the answer reports
 * success. Collectors therefore see the server's list after each successful call, and nothing
 * changes after a failure.
 */
package notifications

import flipboard.service.FlipboardManager
import flipboard.service.NotificationApi
import io.reactivex.rxjava3.core.Observable
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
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

/** The app's subscription manager: the subscriptions kept on the server, the app's single instance. */
object ServerSubscriptions : SubscribeStatusCoroutineResult {
    /**
     * Starts empty, so collectors see an empty list until the first successful call.
     */
    private val ids = MutableStateFlow<List<String>>(emptyList())

    override val subscribedSectionIds: Flow<List<String>> = ids.asStateFlow()

    override suspend fun initialize() {
        call { it.getSubscriptions() }
    }

    override suspend fun updateSubscriptions(subscribe: Boolean, sectionIds: List<String>): Boolean =
        call { it.updateSubscriptions(subscribe, sectionIds) }

    /** Sends the request off the main thread; a successful answer carries the subscribed ids. */
    private suspend fun call(request: (NotificationApi) -> Observable<Map<String, Any>>): Boolean = withContext(Dispatchers.IO) {
        try {
            val answer = request(FlipboardManager.instance.flapClient.notificationApi).blockingFirst()
            // Only a Boolean true counts as success. A missing key or the string "true" is a
            // failure.
            val success = answer["success"] == true
            // A success with no sectionIds, or with a non-list value there, empties the list. Each
            // id is stored in its toString form.
            if (success) ids.value = (answer["sectionIds"] as? List<*>).orEmpty().map { it.toString() }
            success
        } catch (e: Exception) {
            false
        }
    }
}
