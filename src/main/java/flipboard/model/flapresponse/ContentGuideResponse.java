/*
 * Nests section links in titled groups for browsing. The group list and each group's section list
 * start empty, not null.
 */
package flipboard.model.flapresponse;

import java.util.ArrayList;
import java.util.List;

import flipboard.model.FeedSectionLink;

/** The server's answer to the content guide request: titled groups of sections to browse. */
public class ContentGuideResponse {
    public List<Group> groups = new ArrayList<>();

    public static class Group {
        public String title;
        public List<FeedSectionLink> sections = new ArrayList<>();
    }
}
