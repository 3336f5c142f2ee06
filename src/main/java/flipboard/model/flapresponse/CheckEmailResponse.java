package flipboard.model.flapresponse;

/** The server's answer to the check email request. */
public class CheckEmailResponse {
}
