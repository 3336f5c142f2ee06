/*
 * Holds the boards the server returns; the list starts empty rather than null.
 */
package flipboard.model;

import java.util.ArrayList;
import java.util.List;

/** The server's list of boards (JSON key "results"). */
public class BoardsResponse {
    public List<TocSection> results = new ArrayList<>();
}
