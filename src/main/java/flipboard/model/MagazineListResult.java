/*
 * Holds the magazines the server lists, each with its id, target and title; the list starts empty
 * rather than null.
 */
package flipboard.model;

import java.util.ArrayList;
import java.util.List;

/** The server's list of magazines. */
public class MagazineListResult {
    public List<Entry> magazines = new ArrayList<>();

    /** One magazine: its section id, its target and its title. */
    public static class Entry {
        public String remoteid;
        public String magazineTarget;
        public String title;
    }
}
