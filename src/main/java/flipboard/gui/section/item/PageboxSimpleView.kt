package flipboard.gui.section.item

import android.content.Context

/**
 * A simple pagebox card (create an account, add a service, find friends, complete the profile):
 * its title and text; a tap on the card opens it.
 */
class PageboxSimpleView(context: Context) : ItemCardView(context)
