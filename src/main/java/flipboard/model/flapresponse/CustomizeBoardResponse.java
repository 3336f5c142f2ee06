package flipboard.model.flapresponse;

/** The server's answer to the customize board request. */
public class CustomizeBoardResponse {
}
