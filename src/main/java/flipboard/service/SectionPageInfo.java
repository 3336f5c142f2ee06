/*
 * An immutable record that SectionFetcher builds from each pageInfo line and posts in a PageInfo
 * event.
 */
package flipboard.service;

/** What the server said about one fetched page of a section's feed. */
public final class SectionPageInfo {
    /** The key of the page after this one, or null at the end of the feed. */
    public final String nextPageKey;
    /**
     * The count the server reported, or 0 when its line had none.
     */
    public final int itemCount;
    public final boolean endOfFeed;

    public SectionPageInfo(String nextPageKey, int itemCount, boolean endOfFeed) {
        this.nextPageKey = nextPageKey;
        this.itemCount = itemCount;
        this.endOfFeed = endOfFeed;
    }

    @Override
    public String toString() {
        // A short summary for logs, such as "SectionPageInfo(6 items, next=null, end=true)".
        return "SectionPageInfo(" + itemCount + " items, next=" + nextPageKey + ", end=" + endOfFeed + ")";
    }
}
