package flipboard.model;

/** The user's stored state. */
public class UserState {
}
