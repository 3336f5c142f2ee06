package flipboard.model.flapresponse;

/** The server's answer to the shorten section request. */
public class ShortenSectionResponse {
}
