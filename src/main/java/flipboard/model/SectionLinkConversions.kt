/*
 * Turns a feed section link into a ValidSectionLink and copies its fields across one to one.
 */
package flipboard.model

import com.flipboard.data.models.ValidImage
import com.flipboard.data.models.ValidSectionLink

/** The link as a [ValidSectionLink], or null when it has no remote id to open. */
fun FeedSectionLink.toValidSectionLink(): ValidSectionLink? {
    val id = remoteid?.takeIf { it.isNotBlank() } ?: return null
    // The image object's largest URL wins over the plain imageURL. With only the plain URL, the
    // image size falls back to 0 by 0.
    val imageUrl = image?.largestAvailableUrl ?: imageURL
    return ValidSectionLink(
        remoteId = id,
        feedType = feedType,
        title = title,
        description = description,
        service = service,
        imageUrl = imageUrl?.let { ValidImage(it, image?.original_width ?: 0, image?.original_height ?: 0) },
        userId = userID,
        username = username,
        referringText = referringText,
        referringTextLoc = referringTextLoc,
    )
}
