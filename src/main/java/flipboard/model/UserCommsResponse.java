package flipboard.model;

/** The server's answer for user communications. */
public class UserCommsResponse {
}
