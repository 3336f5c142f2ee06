package flipboard.service;

/** The app's central object, created when the app starts: the current user and the server client. */
public class FlipboardManager {
    public static final String PREF_UID = "pref_key_uid";

    public static FlipboardManager instance;

    private final FlapClient flapClient;
    private User user;

    public FlipboardManager() {
        this.flapClient = new FlapClient(this);
        this.user = new User(SharedPreferencesProvider.sharedPreferences.getString(PREF_UID, "0"));
    }

    public static FlipboardManager getInstance() {
        return instance;
    }

    public FlapClient getFlapClient() {
        return flapClient;
    }

    public User getUser() {
        return user;
    }
}
