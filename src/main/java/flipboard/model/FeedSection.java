/*
 * Plain fields of the section an item points at; getDetailSectionLink copies them into a
 * FeedSectionLink.
 */
package flipboard.model;

/** The section an item of type "section" points at, as sent inside the item. */
public class FeedSection {
    public String remoteid;
    public String feedType;
    public String title;
    public String description;
    public String socialId;
    public Image tileImage;
    public String service;
    public Image image;
}
