package flipboard.model.flapresponse;

/** The server's answer to the contributors request. */
public class ContributorsResponse {
}
