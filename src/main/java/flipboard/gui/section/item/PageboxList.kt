package flipboard.gui.section.item

/** A pagebox shown as a list is a list item's card: its title, then its entries, each opening its own item. */
typealias PageboxList = ListItemView
