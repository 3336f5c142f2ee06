/*
 * Lists a magazine's owner and contributors, each with profile fields and the section links tied
 * to them. Both lists start empty, so a list missing from the answer stays empty.
 */
package flipboard.model.flapresponse;

import java.util.ArrayList;
import java.util.List;

import flipboard.model.FeedSectionLink;
import flipboard.model.Image;

/** The server's answer to the contributors request: the magazine's owner and contributors. */
public class ContributorsResponse {
    public List<Contributor> contributors = new ArrayList<>();

    public static class Contributor {
        /** The contributor's user id. */
        public String userid;
        public String authorDisplayName;
        public String authorDescription;
        public String authorUsername;
        public Image authorImage;
        public String service;
        /** "owner" for the magazine's owner. */
        public String type;
        public List<FeedSectionLink> sectionLinks = new ArrayList<>();
    }
}
