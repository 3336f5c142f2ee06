package flipboard.util

/**
 * The item and section actions (flip, like, share, the overflow menu) that FeedActionsViewModel calls
 * as flipboard.util.CommentaryActions: the app's one CommentaryActions object, in mapping.
 */
typealias CommentaryActions = mapping.CommentaryActions
