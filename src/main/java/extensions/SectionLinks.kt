/*
 * Turns a feed item's author or detail link into a ValidSectionLink; when the item has no such
 * link, the result is null and nothing is converted.
 */
package extensions

import com.flipboard.data.models.ValidSectionLink
import flipboard.model.FeedItem
import flipboard.model.toValidSectionLink

object SectionLinks {
    /** The section of the item's author, or null when the item names no openable author. */
    fun authorLink(item: FeedItem): ValidSectionLink? = item.authorSectionLink?.toValidSectionLink()
}

object ItemSectionLinks {
    /** The section the item points at (a storyboard's magazine), or null when it has none. */
    fun getSectionLink(item: FeedItem): ValidSectionLink? = item.detailSectionLink?.toValidSectionLink()
}
