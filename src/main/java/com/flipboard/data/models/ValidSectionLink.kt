/*
 * Holds an openable section link and derives its id and its kind from the fields.
 */
package com.flipboard.data.models

/**
 * A section link known to have a remote id, so it can be opened. referringText and
 * referringTextLoc (start, length) place a mention of the link inside a text.
 */
data class ValidSectionLink(
    val remoteId: String,
    val feedType: String? = null,
    val title: String? = null,
    val description: String? = null,
    val service: String? = null,
    val imageUrl: ValidImage? = null,
    val userId: String? = null,
    val username: String? = null,
    val referringText: String? = null,
    val referringTextLoc: List<Int>? = null,
) {
    /** The id a section is opened with; the same as [remoteId]. */
    val sectionId: String
        get() = remoteId

    /**
     * Kinds are told apart only by the exact feedType string; any other value, or null, is neither
     * a magazine nor a profile.
     */
    val isMagazine: Boolean
        get() = feedType == "magazine"

    val isProfile: Boolean
        get() = feedType == "profile"
}
