/*
 * Holds one mention of a user inside a comment's text and turns itself into JSON with Gson, which
 * writes each public field under its own name and leaves out null ones.
 */
package flipboard.model;

/** A mention of a user inside a comment. */
public class MentionLink {
    public String remoteid;
    public String feedType;
    public String title;
    public String referringText;
    /** Where the mention stands in the text: its start and length. */
    public java.util.List<Integer> referringTextLoc;

    /** The form the server takes a link in: JSON. */
    @Override
    public String toString() {
        return new com.google.gson.Gson().toJson(this);
    }
}
