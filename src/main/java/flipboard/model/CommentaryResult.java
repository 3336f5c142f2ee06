package flipboard.model;

/** The server's answer listing the commentary (comments, likes, flips) of items. */
public class CommentaryResult<T> {
}
