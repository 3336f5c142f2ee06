/*
 * Three full-screen players, each finishing at once when its extra is missing. VideoActivity plays
 * a URL in a VideoView and starts as soon as the view is built. TvVideoActivity reuses it and only
 * changes which extra holds the URL. YouTubePlayerActivity loads a video id into YouTube's player
 * view.
 */
package flipboard.activities

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.widget.VideoView
import com.google.android.youtube.player.YouTubePlayerView
import flipboard.toolbox.usage.UsageEvent

/** The app's player for video streams (ad videos): plays "video_url" full screen. */
open class VideoActivity : FlipboardActivity() {
    /**
     * Open so that a subclass can choose the extra. onCreate reads the URL through this property,
     * so an override applies there.
     */
    protected open val videoUrl: String? get() = intent.getStringExtra("video_url")

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val url = videoUrl ?: return finish()
        setContentView(VideoView(this).apply {
            setVideoURI(Uri.parse(url))
            start()
        })
    }
}

/** The app's player for an item's video stream (its h264 URL). */
class TvVideoActivity : VideoActivity() {
    override val videoUrl: String? get() = intent.getStringExtra(EXTRA_URL)

    companion object {
        const val EXTRA_URL = "extra_url"

        @JvmStatic
        fun createIntent(context: Context, url: String, mimeType: String?, navFrom: String, sid: String?, sectionId: String?,
                         pageId: String?, toFront: Boolean, appUseId: String?, filter: UsageEvent.Filter?): Intent =
            Intent(context, TvVideoActivity::class.java)
                .putExtra(EXTRA_URL, url).putExtra("mime_type", mimeType).putExtra("flipboard_nav_from", navFrom)
                .putExtra("sid", sid).putExtra("extra_section_id", sectionId).putExtra("page_id", pageId)
                .putExtra("app_use_id", appUseId).putExtra("flipboard_filter", filter)
                .apply { if (toFront) addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) }
    }
}

/** The app's player for YouTube videos ("youtube_video_id"), through YouTube's player view. */
class YouTubePlayerActivity : FlipboardActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val videoId = intent.getStringExtra("youtube_video_id") ?: return finish()
        setContentView(YouTubePlayerView(this).apply { loadVideo(videoId) })
    }
}
