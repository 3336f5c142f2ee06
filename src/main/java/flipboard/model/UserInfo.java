package flipboard.model;

/** The server's answer describing the signed-in user. */
public class UserInfo {
}
