/*
 * Reports an item as paywalled in three steps. It sends a "paywall" flag request to the API, logs
 * a show-less usage event, and then posts a REPORT_PAYWALL item event on the current user's event
 * stream. That event is the one ItemEventHandler turns into the feedback toast.
 */
package flipboard.gui.section

import callbacks.EmptyCallback
import core.ActionEvent
import flipboard.model.FeedItem
import flipboard.model.flapresponse.FlipboardBaseResponse
import flipboard.service.CurrentUser
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import utils.ViewUtils

internal class PaywallReportAction(
    private val item: FeedItem,
    private val section: Section,
    private val origin: String,
    private val filter: UsageEvent.Filter?
) : (ActionEvent) -> Unit {
    override fun invoke(it: ActionEvent) = reportPaywall(it)

    fun reportPaywall(it: ActionEvent) {
        val api = FlipboardManager.instance.services.api
        val socialActivityId = item.socialActivityId
        val sectionIdToReportWhenFlagged = item.sectionIdToReportWhenFlagged
        // The item's own report section id wins when it is non-null; otherwise the current
        // section's id is flagged.
        val flagFeedItem = api.flagFeedItem(socialActivityId,
                sectionIdToReportWhenFlagged ?: section.sectionId,
                item.sourceURL, "paywall")
        // The request is subscribed with EmptyCallback, so the logging and the event post below
        // run without waiting for the server's answer.
        ViewUtils.applySchedulers<FlipboardBaseResponse>(flagFeedItem).subscribe(EmptyCallback())
        FeedActionMenus.logShowLess(item, section, true,
                "paywall", null, origin, filter)
        // The event is posted even if the flag request later fails.
        FlipboardManager.instance.currentUser
                .events.post(CurrentUser.ItemEvent(CurrentUser.EventType.REPORT_PAYWALL, item))
    }
}
