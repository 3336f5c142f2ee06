/*
 * Lists the user's storyboards and converts each one to a TocSection.
 */
package flipboard.model;

import java.util.List;

/** The server's list of the user's storyboards. */
public class ListStoryboardsResponse {
    public List<Package> packages;

    /** One storyboard: its section id and title. */
    public static class Package {
        public String remoteid;
        public String title;

        public TocSection toTocSection() {
            // An entry without remoteid gives null rather than a TocSection; the feed type is
            // always storyboard.
            return remoteid == null ? null : new TocSection(remoteid, title, null, "storyboard", null, null, null, 0, new java.util.ArrayList<>(), null);
        }
    }
}
