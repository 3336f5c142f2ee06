/*
 * Keeps just the fields needed to reach a target: either a web url, or a remote id with feed type,
 * title, service and image. The companion's factories fill them from the different link and
 * section models, and several of them are aliases that delegate to each other. navigate then
 * resolves the target to an Intent and starts it from the given context.
 */
package flipboard.gui.section

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import com.flipboard.data.models.ValidSectionLink
import flipboard.activities.SectionActivity
import flipboard.model.FeedSectionLink
import flipboard.model.TocSection
import flipboard.service.FlipboardManager
import flipboard.service.Section

/**
 * Opens what a link points at: a section (found among the user's sections or created for the
 * visit) on the section screen, or a web address in the browser.
 */
class SectionLinkNavigator private constructor(
    private val remoteId: String?,
    private val feedType: String?,
    private val title: String?,
    private val service: String?,
    private val imageUrl: String?,
    private val url: String? = null,
) {
    /**
     * Same as navigate, under a shorter name.
     */
    fun open(context: Context, navFrom: String) = navigate(context, navFrom)

    fun navigate(context: Context, usageEventNavFrom: String) {
        // A url, when present, wins over the section fields and opens through ACTION_VIEW.
        val intent = if (url != null) {
            Intent(Intent.ACTION_VIEW, Uri.parse(url))
        } else {
            // Without a url or a remote id there is nothing to open, and the call returns without
            // starting anything.
            val id = remoteId ?: return
            val section = FlipboardManager.instance.user.findOrCreateSection(id, feedType, title, service, imageUrl, false)
            // The intent carries the remote id of the section that findOrCreateSection returns,
            // which may differ from the id passed in.
            SectionActivity.createIntent(context, section.remoteId, usageEventNavFrom)
        }
        // Starting an activity from a context that is not an Activity needs
        // FLAG_ACTIVITY_NEW_TASK, or Android refuses the start.
        if (context !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(intent)
    }

    companion object {
        fun from(link: ValidSectionLink) = fromLink(link)

        fun fromLink(link: ValidSectionLink) =
                SectionLinkNavigator(link.remoteId, link.feedType, link.title, link.service, link.imageUrl?.url)

        /**
         * Overload resolution sends this to the FeedSectionLink variant of fromSectionLink, not
         * the ValidSectionLink one.
         */
        fun fromLink(link: FeedSectionLink) = fromSectionLink(link)

        fun fromSectionLink(link: ValidSectionLink) = fromLink(link)

        /** A profile link opens the profile of its user, "<service>/user/<id>" as [flipboard.util.ProfileNavigator] names it. */
        fun fromSectionLink(link: FeedSectionLink) =
                SectionLinkNavigator(link.userID?.takeIf { link.feedType == "profile" }?.let { "${link.service ?: "flipboard"}/user/$it" } ?: link.remoteid, link.feedType, link.title, link.service, link.image?.smallURL ?: link.imageURL)

        /**
         * A Section gives no service or image, so both are null here.
         */
        fun fromSection(section: Section) =
                SectionLinkNavigator(section.remoteId, section.feedType, section.title, null, null)

        fun fromTocSection(section: TocSection) =
                SectionLinkNavigator(section.remoteid, section.feedType, section.title, section.service, section.image?.smallURL)

        fun fromRemoteId(remoteId: String, feedType: String?, title: String?, service: String?, imageUrl: String?) =
                SectionLinkNavigator(remoteId, feedType, title, service, imageUrl)

        fun fromUrl(url: String) = SectionLinkNavigator(null, null, null, null, null, url)
    }
}
