/*
 * Holds a user's uid and exposes one static bus for all users; events() returns that bus's stream,
 * so a subscriber sees posts made for any user.
 */
package flipboard.service;

import io.reactivex.rxjava3.core.Observable;

/** The user of the app: signed in with an account, or anonymous. The app's user is a {@link CurrentUser}. */
public class User {
    /** Changes to what any user follows ({@link SectionFollowEvent}), for every listener. */
    static final EventBus<Object> USER_EVENTS = new EventBus<>();

    public final String uid;

    public User(String uid) {
        this.uid = uid;
    }

    public static Observable<Object> events() {
        return USER_EVENTS.events();
    }
}
