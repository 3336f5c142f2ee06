/*
 * Gives app.core local names for shared helpers: aliases for the video type helper and the error
 * reporter, a video logger, and the abstract image description that scaled-URL lookups build on.
 */
package app.core

import flipboard.util.Log

/** The one video type helper, reached from app.core too. */
typealias VideoTypeHelper = utils.VideoTypeHelper

/** The one error reporter, reached from app.core too. */
typealias ErrorReporter = util.ErrorReporter

object VideoUtil {
    /**
     * The logger is tagged "video" and created once, when VideoUtil is first touched.
     */
    val log = Log.getLogger("video")
}

/** An image that can name a URL scaled for the size it is shown at. */
abstract class ImageSource {
    abstract val url: String
    abstract val width: Int
    abstract val height: Int
    abstract val sizes: List<com.flipboard.data.models.ValidImage>
    abstract val focalPoint: List<Float>?
    abstract val animated: Boolean

    /**
     * Returns a URL for showing the image at width by height; each subclass decides how that URL
     * is chosen.
     */
    abstract fun getScaledUrl(width: Int, height: Int): String
}
