package flipboard.model;

/** The server's list of boards. */
public class BoardsResponse {
}
