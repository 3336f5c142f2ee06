/*
 * Drops already placed items from a lazy feed sequence.
 */
package utils

import flipboard.gui.section.Group
import flipboard.model.FeedItem

/** The items that are not yet placed on any of [groups]' pages. */
fun Sequence<FeedItem>.withoutItemsIn(groups: List<Group>): Sequence<FeedItem> {
    // Built once, eagerly, into a HashSet for constant-time lookups; the filter itself stays lazy.
    val placed = groups.flatMapTo(HashSet()) { it.items }
    return filterNot { it in placed }
}
