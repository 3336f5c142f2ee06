package flipboard.model;

/** A page of feed items answered at once. */
public class FeedItemStream {
}
