/*
 * Builds an item event that takes the section's usage data when a section is given, or only the
 * category and action otherwise. The item id and service are set in both cases, and the event is
 * returned unsubmitted.
 */
package usage

import flipboard.model.FeedItem
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent

/** Usage events about an item of a section. */
object UsageEvents {
    fun create(category: UsageEvent.EventCategory, action: UsageEvent.EventAction, section: Section?, item: FeedItem?,
               service: String?): UsageEvent {
        val event = if (section != null) SectionUsageEvents.create(category, action, section) else UsageEvent.create(action, category)
        event.set(UsageEvent.CommonEventData.item_id, item?.id)
        event.set("service", service)
        return event
    }
}
