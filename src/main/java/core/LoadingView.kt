package core

import android.view.View
import helpers.HtmlText
import ui.ActionDialog

/** The action dialog under the name the show-less callbacks use: the same class. */
typealias LoadingView = ActionDialog

/** What an action dialog's option was tapped in: the dialog and the row. */
class ActionEvent(val dialog: ActionDialog, val view: View)

/** The text with its HTML (bold names, entities) turned into styled text. */
fun String.format(): CharSequence = HtmlText.format(this)
