/*
 * A plain decoded section link with no behaviour beyond its string form.
 */
package flipboard.model;

import java.util.List;

/**
 * A link to a section (topic, magazine, board, profile) as the server sends it: in an item's
 * author and reason, in boards, sidebars and the content guide. The user fields describe a
 * profile link; referringText/referringTextLoc place a mention of the link in a text.
 */
public class FeedSectionLink {
    public String remoteid;
    public String feedType;
    public String type;
    public String service;
    public String title;
    public String description;
    public Image image;
    public String imageURL;
    public String userID;
    public String username;
    public String authorDisplayName;
    public String authorUsername;
    public String verifiedType;
    public String referringText;
    public List<Integer> referringTextLoc;

    @Override
    public String toString() {
        // Prints only the remote id, so logs and string concatenation show that id, or null when
        // it is unset.
        return remoteid;
    }
}
