/*
 * Turns a commentary's text and section links into character ranges, and picks the author link and
 * the primary link from a list. from reads each link's referringTextLoc as a start offset and a
 * length. It keeps only ranges that fit inside the text and sorts them by start, so callers can
 * scan them in text order.
 */
package mentions

import com.flipboard.data.models.Commentary
import com.flipboard.data.models.ValidSectionLink

/** A mention of a section (usually a profile) at [start] until [end] (exclusive) in a text. */
data class Mention(val start: Int, val end: Int, val link: ValidSectionLink) {
    val sectionId: String
        get() = link.sectionId
}

/** A text with the section mentions found in it, in text order. */
data class MentionedText(val text: String, val mentions: List<Mention>) {
    companion object {
        /**
         * The commentary's text with a mention for each of its section links whose referring
         * text location lies inside the text.
         */
        @JvmStatic
        fun from(commentary: Commentary): MentionedText {
            val text = commentary.text ?: ""
            val mentions = commentary.sectionLinks.orEmpty().mapNotNull { link ->
                val location = link.referringTextLoc
                // A link with no location, or with fewer than two numbers, gets no mention.
                if (location == null || location.size < 2) return@mapNotNull null
                val start = location[0]
                // The second number is a length. For example, location [4, 6] gives the range 4
                // until 10.
                val end = start + location[1]
                // A negative start, a zero or negative length, or an end past the text drops the
                // link. With null text every link is dropped, because the text length is then 0.
                if (start < 0 || end > text.length || start >= end) null else Mention(start, end, link)
            }.sortedBy { it.start }
            return MentionedText(text, mentions)
        }
    }
}

/** The link to the author's profile among the links, if any. */
fun findAuthorLink(links: List<ValidSectionLink>): ValidSectionLink? = links.firstOrNull { it.isProfile }

/** The link the commentary is mainly about: the first link that is not a profile, else the first. */
fun findPrimaryLink(links: List<ValidSectionLink>): ValidSectionLink? =
    links.firstOrNull { !it.isProfile } ?: links.firstOrNull()
