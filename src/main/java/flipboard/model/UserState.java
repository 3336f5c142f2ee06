/*
 * The payload that saveState compresses and sends and loadState reads back. loadState ignores it
 * unless success is true.
 */
package flipboard.model;

import java.util.ArrayList;
import java.util.List;

/** The user's stored state: the sections they follow and the authors and domains they muted. */
public class UserState {
    public boolean success;
    public List<FeedSectionLink> sections = new ArrayList<>();
    public List<FeedSectionLink> mutedAuthors = new ArrayList<>();
    public List<String> mutedDomains = new ArrayList<>();
}
