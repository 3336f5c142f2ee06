/*
 * Holds the section links a search returned, in a list that starts empty.
 */
package flipboard.model;

import java.util.ArrayList;
import java.util.List;

/** The sections that a search found. */
public class SearchResultStream {
    public List<FeedSectionLink> results = new ArrayList<>();
}
