package flipboard.model.flapresponse;

/** The server's answer to the nearby location request. */
public class NearbyLocationResponse {
}
