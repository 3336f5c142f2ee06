/*
 * Thin entry points for follow checks and dynamic-feed refresh requests, all delegating to
 * FlipboardManager's user and API client.
 */
package flipboard.io

import flipboard.service.FlipboardManager
import flipboard.service.Section
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.schedulers.Schedulers
import okhttp3.ResponseBody

/** Whether the user follows a section. */
object SectionFollowHelper {
    fun isFollowed(section: Section): Boolean = FlipboardManager.instance.user.isFollowing(section)
}

/** Asks the server to build a dynamic feed's items afresh for the user. */
object DynamicFeedRequests {
    /**
     * subscribeOn moves the request onto RxJava's IO pool; callers still choose the thread on
     * which results are observed.
     */
    fun send(section: Section): Observable<ResponseBody> =
        FlipboardManager.instance.flapClient.api.updateFeedSections(section.remoteId).subscribeOn(Schedulers.io())
}

/** Requests about sections. */
object SectionService {
    fun dynamicFeedRequest(section: Section): Observable<ResponseBody> = DynamicFeedRequests.send(section)
}
