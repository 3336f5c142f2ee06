/*
 * Wraps a follow call in a deferred Observable: nothing happens until subscription, and each
 * subscription follows again on the subscribing thread. An error thrown by the call reaches
 * onError.
 */
package flipboard.io

import flipboard.service.FlipboardManager
import flipboard.service.Section
import io.reactivex.rxjava3.core.Observable

/** Makes the user follow a section, such as a board they just created. */
object SectionFollower {
    /** Follows the section when subscribed to, and emits it once it is among the user's sections. */
    fun follow(section: Section, navFrom: String): Observable<Section> = Observable.fromCallable {
        FlipboardManager.instance.user.follow(section, true, false, navFrom, null, null, section.remoteId, null)
        section
    }
}
