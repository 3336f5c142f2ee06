package flipboard.model;

/** The server's list of the user's storyboards. */
public class ListStoryboardsResponse {
}
