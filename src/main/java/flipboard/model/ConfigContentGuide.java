/*
 * Lists the content editions from the guide config; editions stay null when the file omits them.
 */
package flipboard.model;

import java.util.List;

/** The content guide configuration file: the editions the user can pick. */
public class ConfigContentGuide {
    public List<Edition> editions;

    /** One edition of Flipboard's content, such as a country's. */
    public static class Edition {
        public String id;
        public String displayName;

        public String getDisplayName() {
            return displayName;
        }
    }
}
