/*
 * A process-wide PublishSubject of flip events; subscribers receive only events posted after they
 * subscribe.
 */
package flipboard.app.flipping

import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.subjects.PublishSubject

/** The app-wide stream of page flips: the flipper posts here, and ads and trackers listen. */
object FlipEventBus {
    enum class Type { FLIP_STARTED, FLIP_FINISHED }

    class FlipEvent(val type: Type)

    /**
     * Serialized, so posts from several threads reach subscribers one at a time.
     */
    private val subject = PublishSubject.create<FlipEvent>().toSerialized()

    fun post(event: FlipEvent) = subject.onNext(event)

    /**
     * hide() stops callers from casting back to the subject and posting.
     */
    fun events(): Observable<FlipEvent> = subject.hide()
}
