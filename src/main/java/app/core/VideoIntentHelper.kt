/*
 * Builds and starts video playback intents. createVideoIntent classifies the URL with
 * VideoTypeHelper and returns an intent for the in-app YouTube player, an external view, the
 * native player or the YouTube app, or else null. launchVideo starts that intent or shows a
 * not-supported toast. The two ad helpers open VideoActivity directly, and launchAdVideo hands the
 * result back through a callback.
 */
package app.core

import android.app.ActivityOptions
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Log
import android.view.View
import flipboard.activities.FlipboardActivity
import flipboard.activities.TvVideoActivity
import flipboard.activities.VideoActivity
import flipboard.activities.YouTubePlayerActivity
import flipboard.model.Ad
import flipboard.model.AdMetricValues
import flipboard.model.FeedItem
import flipboard.service.ItemTracker
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.Logger
import res.StringRes
import utils.VideoTypeHelper.VideoType

object VideoIntentHelper {

    @JvmStatic
    fun createVideoIntent(
        context: Context,
        sid: String?,
        sectionId: String?,
        pageId: String?,
        item: FeedItem?,
        videoUrl: String?,
        navFrom: String,
        logUsage: Boolean,
        toFront: Boolean,
        appUseId: String? = null,
        filter: UsageEvent.Filter? = null
    ): Intent? {
        // A null URL yields no intent, so launchVideo falls through to its toast.
        videoUrl ?: return null
        when (VideoTypeHelper.getVideoType(videoUrl, item?.mimeType, item?.service, item?.h264URL)) {
            // This branch needs the v query parameter. Without it, let is skipped and control
            // reaches the final return null.
            VideoType.YOUTUBE_API -> Uri.parse(videoUrl).getQueryParameter("v")?.let { videoId ->
                val intent = Intent(context, YouTubePlayerActivity::class.java).apply {
                    putExtra("youtube_video_id", videoId)
                    putExtra("sid", sid)
                    item?.let {
                        putExtra("extra_current_item", it.idString)
                    }
                    putExtra("flipboard_nav_from", navFrom)
                    putExtra("flipboard_filter", filter)
                    putExtra("log_usage", logUsage)
                    // The launched-by flag is added only for preselected items, and it is false
                    // when the context is not a FlipboardActivity.
                    if (item != null && item.getPreselected()) {
                        putExtra("launched_by_flipboard_activity", (context as? FlipboardActivity)?.launchedByFlipboardActivity ?: false)
                    }
                }
                val log = VideoUtil.log
                if (log.isEnabled) {
                    // Non-main loggers append their name to the shared tag
                    Log.d(if (log == Logger.main) Logger.tag else Logger.tag + ": " + log.name, "starting youtube player activity")
                }
                return intent
            }
            VideoType.YOUTUBE_WEBVIEW, VideoType.WEBVIEW -> return Intent(Intent.ACTION_VIEW, Uri.parse(videoUrl))
            VideoType.NATIVE -> {
                // When the item has an h264 URL, it is used instead of the passed URL.
                val url = item?.h264URL ?: videoUrl
                return TvVideoActivity.createIntent(context, url, item?.mimeType, navFrom, sid, sectionId, pageId, toFront, appUseId, filter)
            }
            VideoType.YOUTUBE_APP -> Uri.parse(videoUrl).getQueryParameter("v")?.let { videoId ->
                try {
                    // The intent is returned only if some installed activity can handle the
                    // vnd.youtube scheme. Otherwise the thrown exception is caught and printed,
                    // and the method returns null.
                    return Intent(Intent.ACTION_VIEW, Uri.parse("vnd.youtube://$videoId")).also { if (it.resolveActivity(context.packageManager) == null) throw ActivityNotFoundException() }
                } catch (e: ActivityNotFoundException) {
                    e.printStackTrace()
                }
            }
            // Invalid URLs are reported and also end in null.
            VideoType.INVALID -> ErrorReporter.report(IllegalArgumentException("Invalid video URL"), "URL: $videoUrl")
            else -> { /* Do nothing */
            }
        }
        return null
    }

    @JvmStatic
    fun launchVideo(
        context: Context,
        sid: String?,
        sectionId: String?,
        pageId: String?,
        item: FeedItem?,
        videoUrl: String?,
        navFrom: String,
        logUsage: Boolean,
        toFront: Boolean,
        appUseId: String? = null,
        filter: UsageEvent.Filter? = null
    ) {
        // Starts the intent when one was built. On null, only a FlipboardActivity context shows a
        // toast; any other context does nothing.
        createVideoIntent(context, sid, sectionId, pageId, item, videoUrl, navFrom, logUsage, toFront, appUseId, filter)?.apply {
            context.startActivity(this)
        } ?: (context as? FlipboardActivity)?.toaster?.show(context.getString(StringRes.nativeview_link_not_supported))
    }

    /**
     * Unlike launchVideo, this skips type detection and always opens VideoActivity with the ad's
     * URL, metric values and orientation.
     */
    @JvmStatic
    fun launchVideoActivity(context: Context, videoInfo: Ad.VideoInfo, section: Section?) {
        context.startActivity(Intent(context, VideoActivity::class.java).apply {
            putExtra("video_url", videoInfo.url)
            putExtra("impressionValues", videoInfo.metric_values)
            putExtra("extra_is_portrait", videoInfo.vertical)
            section?.let {
                putExtra("extra_section_id", it.sectionId)
            }
        })
    }

    fun launchAdVideo(
        activity: FlipboardActivity,
        view: View,
        item: FeedItem?,
        videoUrl: String?,
        values: AdMetricValues?,
        isPortrait: Boolean,
        seekTo: Int,
        firedQuartileMetrics: BooleanArray,
        section: Section?,
        onResult: (Intent) -> Unit
    ) {
        if (item != null) {
            // The open is tracked before the activity starts, whenever an item is given.
            ItemTracker.trackItemOpened(section, item)
        }
        val intent = Intent(activity, VideoActivity::class.java).apply {
            putExtra("video_url", videoUrl)
            putExtra("impressionValues", values)
            putExtra("vast_seek_to", seekTo)
            putExtra("video_fired_imp", firedQuartileMetrics)
            putExtra("extra_is_portrait", isPortrait)
            putExtra("feed_item_id", item?.id)
            section?.let {
                putExtra("extra_section_id", it.sectionId)
            }
        }
        // The new activity scales up from the tapped view's bounds. The result comes back under
        // request code 101, and only the returned data Intent is passed to onResult.
        val options = ActivityOptions.makeScaleUpAnimation(view, 0, 0, view.width, view.height)
        activity.startActivityWithCallback(intent, 101, { _, _, data ->
            onResult(data)
        }, options.toBundle())
    }
}
