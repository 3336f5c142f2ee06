/*
 * Classifies a video link by parsing it as a URI and checking rules in a fixed order, so an
 * earlier rule wins over a later one.
 */
package utils

import android.net.Uri

/** Picks how a video link is played: the in-app YouTube player, the YouTube app, the native player or a web page. */
object VideoTypeHelper {
    enum class VideoType { YOUTUBE_API, YOUTUBE_WEBVIEW, WEBVIEW, NATIVE, YOUTUBE_APP, INVALID }

    /**
     * Hosts are matched exactly, so any other subdomain is not treated as YouTube.
     */
    private val youTubeHosts = setOf("youtube.com", "www.youtube.com", "m.youtube.com", "youtu.be")

    /**
     * YouTube links play in the app's player, or in the YouTube app for items from the YouTube service, or
     * on YouTube's page when they name no video; streams (an h264 URL or a video mime type) play natively;
     * other web links open as pages.
     */
    @JvmStatic
    fun getVideoType(url: String, mimeType: String?, service: String?, h264URL: String?): VideoType {
        val uri = Uri.parse(url)
        // Any link that is not http or https with a host is INVALID before any other check runs.
        if (uri.scheme != "http" && uri.scheme != "https" || uri.host.isNullOrEmpty()) return VideoType.INVALID
        return when {
            // Checked first, so a YouTube page without a v parameter never reaches the choice
            // between the app and the in-app player.
            uri.host in youTubeHosts && uri.getQueryParameter("v") == null -> VideoType.YOUTUBE_WEBVIEW
            uri.host in youTubeHosts -> if (service == "youtube") VideoType.YOUTUBE_APP else VideoType.YOUTUBE_API
            // A path ending in .mp4 plays natively even with no mime type or h264 URL.
            h264URL != null || mimeType?.startsWith("video/") == true || uri.path.orEmpty().endsWith(".mp4") -> VideoType.NATIVE
            else -> VideoType.WEBVIEW
        }
    }
}
