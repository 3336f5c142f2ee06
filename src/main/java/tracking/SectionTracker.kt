/*
 * Sends a tap event for a section list item at once, carrying the section's usage data, the item's
 * id and the position exactly as the caller passes it.
 */
package tracking

import flipboard.model.FeedItem
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import usage.SectionUsageEvents

/** Usage events about the items of a section's lists. */
object SectionTracker {
    /** A tap on [item], at [position] of a list shown in [section]. */
    fun trackItemClick(section: Section, item: FeedItem, position: Int) {
        SectionUsageEvents.create(UsageEvent.EventCategory.item, UsageEvent.EventAction.tap_action, section)
                .set(UsageEvent.CommonEventData.item_id, item.id)
                .set(UsageEvent.CommonEventData.position, position)
                .submit()
    }
}
