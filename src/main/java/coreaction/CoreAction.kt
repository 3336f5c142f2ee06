/*
 * Builds the comment value the text views render: MentionedText splits a Commentary, and its text
 * and mention list are copied into CoreActionType.
 */
package coreaction

import com.flipboard.data.models.Commentary
import mentions.MentionedText

typealias Mention = mentions.Mention

/** A comment's text with the mentions in it. */
class CoreActionType(val text: String, val mentions: List<Mention>) {
    companion object {
        fun create(commentary: Commentary): CoreActionType = MentionedText.from(commentary).let { CoreActionType(it.text, it.mentions) }
    }
}
