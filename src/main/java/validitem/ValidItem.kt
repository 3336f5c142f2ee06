package validitem

/** The validated item is declared beside FeedItem.toValidItem(); this name reaches the same class. */
typealias ValidItem = flipboard.model.ValidItem
