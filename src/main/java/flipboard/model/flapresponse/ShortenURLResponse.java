package flipboard.model.flapresponse;

/** The server's answer to the shorten url request. */
public class ShortenURLResponse {
}
