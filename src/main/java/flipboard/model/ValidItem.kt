/*
 * Wraps a feed item that has both an id and a type, keeping the source item and its stripped
 * title. An item lacking either converts to null.
 */
package flipboard.model

/**
 * A feed item checked to be openable: it has an id and a type. [legacyItem] is the item it was
 * made from.
 */
data class ValidItem(
    val id: String,
    val type: String,
    val title: String?,
    val legacyItem: FeedItem,
)

/** The item as a [ValidItem], or null when it lacks an id or a type. */
fun FeedItem.toValidItem(): ValidItem? {
    val itemId = id ?: return null
    val itemType = type ?: return null
    return ValidItem(itemId, itemType, strippedTitle, this)
}
