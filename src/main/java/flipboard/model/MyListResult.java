package flipboard.model;

/** The server's list of the user's lists. */
public class MyListResult {
}
