package com.flipboard.data.models

import flipboard.model.Image

/**
 * One piece of commentary shown with an item: a caption, a comment, or a contributor's entry.
 * The author is described by id, service, userId, authorUsername, authorDisplayName and
 * authorImage; sectionLinks are the sections mentioned in or attached to it.
 */
data class Commentary(
    var id: String? = null,
    var text: String? = null,
    var service: String? = null,
    var userId: String? = null,
    var authorUsername: String? = null,
    var authorDisplayName: String? = null,
    var authorImage: Image? = null,
    var description: String? = null,
    var sectionLinks: List<ValidSectionLink>? = null,
    var isFollowing: Boolean? = null,
    /** A comment's time (seconds) and the comment it replies to. */
    var dateCreated: Long? = null,
    var parentId: String? = null,
)
