package flipboard.model.flapresponse;

/** The server's answer to the check username request. */
public class CheckUsernameResponse {
}
