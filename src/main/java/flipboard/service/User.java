package flipboard.service;

/** The user of the app: signed in with an account, or anonymous. */
public class User {
    public final String uid;

    public User(String uid) {
        this.uid = uid;
    }
}
