/*
 * Resource ids for the icon tint and the card background, kept in one place for the magazine
 * picker's rows.
 */
package app.theme

import flipboard.app.R

/** The colour resources that the magazine picker's compiled pieces (app/elvinex) name. */
object ColorIds {
    val ICON_TINT = R.color.icon_default
    val CARD_BACKGROUND = R.color.bezel_secondary
}
