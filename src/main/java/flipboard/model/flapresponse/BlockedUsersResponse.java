package flipboard.model.flapresponse;

/** The server's answer to the blocked users request. */
public class BlockedUsersResponse {
}
