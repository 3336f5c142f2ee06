package flipboard.model;

/** The server's list of users. */
public class UserListResult {
}
