/*
 * Aliases two helper types under the names menu code uses, and adds a one-call plain-text
 * clipboard copy.
 */
package helpers

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context

/** The app's view helpers under the name the item menus use: one class. */
typealias ViewUtils = utils.ViewUtils

/** The HTML text helper under the name the item menus use. */
typealias TextUtils = HtmlText

object ClipboardUtils {
    fun copyToClipboard(context: Context, text: String?) {
        val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // The same text serves as both the clip's label and its content.
        clipboard.setPrimaryClip(ClipData.newPlainText(text, text))
    }
}
