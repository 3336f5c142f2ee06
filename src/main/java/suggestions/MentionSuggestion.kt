/*
 * Wraps a section link as a mention candidate. Its text is @ followed by the link's title, or by
 * the section id when there is no title; for example, a title Travel reads @Travel.
 */
package suggestions

import com.flipboard.data.models.ValidSectionLink

/** A section (a person, a magazine, a topic) offered for a mention while a comment is typed. */
data class MentionSuggestion(val link: ValidSectionLink) {
    val sectionId: String
        get() = link.sectionId

    /** How the mention reads in the comment. */
    val referringText: String
        get() = "@" + (link.title ?: link.sectionId)
}
