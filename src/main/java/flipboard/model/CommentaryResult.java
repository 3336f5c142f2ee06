/*
 * Carries per-item commentary answers, each item keeping its counts and entries. The count
 * accessors let callers zero likes and flips where counts are hidden, while the comment count is
 * always returned as received.
 */
package flipboard.model;

import java.util.ArrayList;
import java.util.List;

/** The server's answer listing the commentary (comments, likes, flips) of items. */
public class CommentaryResult<T> {
    public List<Item<T>> items = new ArrayList<>();

    /** The commentary of one item (by its social id): counts, the entries, the owner's metrics. */
    public static class Item<T> {
        public String id;
        public int likeCount;
        public int commentCount;
        public int shareCount;
        public List<T> commentary = new ArrayList<>();
        public List<Metric> profileMetrics;

        /** The like count, or 0 where social counts are hidden. */
        public int likeCount(boolean hideCounts) {
            // For example, a like count of 12 reads as 0 when hideCounts is true; the stored field
            // is untouched.
            return hideCounts ? 0 : likeCount;
        }

        public int likeCount() {
            return likeCount(false);
        }

        public int commentCount() {
            return commentCount;
        }

        /** The flip (share) count, or 0 where social counts are hidden. */
        public int shareCount(boolean hideCounts) {
            return hideCounts ? 0 : shareCount;
        }

        public int shareCount() {
            return shareCount(false);
        }
    }
}
