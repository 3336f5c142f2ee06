/*
 * A titled list of section links whose items start empty; usageType is passed through as received.
 */
package flipboard.model;

import java.util.ArrayList;
import java.util.List;

/** A titled group of section links shown beside a section (its magazines, related topics, ...). */
public class SidebarGroup {
    public String title;
    public String usageType;
    public List<FeedSectionLink> items = new ArrayList<>();
}
