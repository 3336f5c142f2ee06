/*
 * Carries the simple, nodetail and dark display flags; FeedItemState adds the feed item.
 */
package flipboard.gui.section

import flipboard.model.FeedItem

sealed class ItemStateBase(
    val simple: Boolean,
    val nodetail: Boolean,
    val dark: Boolean
) {

    class FeedItemState @JvmOverloads constructor(
        val item: FeedItem,
        simple: Boolean = false,
        nodetail: Boolean = false,
        dark: Boolean = false
    ) : ItemStateBase(simple, nodetail, dark)

}
