package flipboard.model;

/** The server's search results. */
public class SearchResultStream {
}
