/*
 * Builds and sends usage events. SectionUsageEvents and createUsageEvent both copy every entry of
 * a section's usage data into a new event; UsageHelper wraps the first, and CommentaryActions uses
 * the second for flips. Only trackAdPlacement submits; the others return events for the caller to
 * fill and submit.
 */
package usage

import flipboard.model.Ad
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent

/** Builds the usage events about a section. */
object UsageHelper {
    /** An event of the section, carrying its id and type. */
    fun createEvent(category: UsageEvent.EventCategory, action: UsageEvent.EventAction, section: Section): UsageEvent =
        SectionUsageEvents.create(category, action, section)

    /**
     * Records where an ad was shown: the page it landed on, its place in the ad sequence and how far
     * it drifted from the spacing it asked for.
     */
    fun trackAdPlacement(section: Section, pageIndex: Int, adIndex: Int, drift: Int, ad: Ad) {
        // page_num and position carry the indices exactly as they were passed in, with no offset
        // applied.
        createEvent(UsageEvent.EventCategory.ad, UsageEvent.EventAction.ad_placement, section)
            .set(UsageEvent.CommonEventData.page_num, pageIndex)
            .set(UsageEvent.CommonEventData.position, adIndex)
            .set(UsageEvent.CommonEventData.drift, drift)
            .set(UsageEvent.CommonEventData.ad_id, ad.ad_id)
            .set(UsageEvent.CommonEventData.ad_type, ad.ad_type)
            .submit()
    }
}

/** Usage events about a section. */
object SectionUsageEvents {
    fun create(category: UsageEvent.EventCategory, action: UsageEvent.EventAction, section: Section): UsageEvent =
        UsageEvent.create(action, category).apply {
            section.usageData.forEach { (key, value) -> set(key, value) }
        }
}

/** A section event named by its action, carrying the section's usage data. */
fun createUsageEvent(usageData: Map<String, Any?>, action: String): UsageEvent =
    UsageEvent(action, UsageEvent.EventCategory.section.name).apply {
        // The category is always section, whatever the action; the map's entries are copied in the
        // same way as in SectionUsageEvents.
        usageData.forEach { (key, value) -> set(key, value) }
    }

/** Usage events of the commentary actions (flips, likes, comments). */
object CommentaryActions {
    /** The user started a flip into the section. */
    fun flipUsage(usageSection: Section, navFrom: String): UsageEvent =
        createUsageEvent(usageSection.usageData, UsageEvent.EventAction.flip_compose.name)
            .set(UsageEvent.CommonEventData.nav_from, navFrom)
}
