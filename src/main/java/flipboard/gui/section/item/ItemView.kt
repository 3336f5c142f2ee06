package flipboard.gui.section.item

/**
 * The item-card contract under the name StatusItemComposeView uses: the same interface as
 * [FeedItemView2].
 */
typealias ItemView = FeedItemView2
