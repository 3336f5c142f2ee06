/*
 * Wraps a PublishSubject: post pushes into it and events exposes it. Subscribers miss anything
 * posted before they subscribed.
 */
package flipboard.service;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.subjects.PublishSubject;
import io.reactivex.rxjava3.subjects.Subject;

/** A hub that hands each posted event to everyone subscribed at that moment, on the posting thread. */
public class EventBus<T> {
    /**
     * Serialized, so posts from several threads reach subscribers one at a time.
     */
    private final Subject<T> subject = PublishSubject.<T>create().toSerialized();

    public void post(T event) {
        subject.onNext(event);
    }

    public Observable<T> events() {
        return subject;
    }
}
