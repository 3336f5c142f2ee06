package flipboard.model.flapresponse;

/** The server's answer to the content guide request. */
public class ContentGuideResponse {
}
