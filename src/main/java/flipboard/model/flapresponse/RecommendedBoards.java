package flipboard.model.flapresponse;

/** The server's answer to the recommended boards request. */
public class RecommendedBoards {
}
