/*
 * Turns a link with scheme "flipboard" and host "section" into a SectionActivity launch for the id
 * in its last path segment. Any other link, or one with no path segment, starts nothing and
 * returns false so the caller can handle it.
 */
package flipboard.service

import android.content.Context
import android.net.Uri
import android.os.Bundle
import flipboard.activities.SectionActivity

/** The app's own links (flipboard://section/<id>) opened inside the app. */
object FlipboardUrlHandler {
    /** Opens [uri] in the app and returns true, or returns false when it is not one of the app's links. */
    fun handleUrl(context: Context, uri: Uri, navFrom: String, extras: Bundle?): Boolean {
        val sectionId = uri.lastPathSegment
        if (uri.scheme != "flipboard" || uri.host != "section" || sectionId == null) return false
        context.startActivity(SectionActivity.createIntent(context, sectionId, navFrom))
        return true
    }
}
