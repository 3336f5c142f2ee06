/*
 * Lists the four core actions: like, comment, flip and share.
 */
package flipboard.gui.section

enum class CoreActionType {
    LIKE,COMMENT, FLIP, SHARE
}
