package flipboard.model;

/** A mention of a user inside a comment. */
public class MentionLink {
}
