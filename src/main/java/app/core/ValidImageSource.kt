/*
 * Adapts a ValidImage to the ImageSource contract by exposing its url, dimensions, sizes, focal
 * point and animated flag. Scaled URL requests are delegated to the image along with the screen's
 * horizontal and vertical dpi.
 */
package app.core

import com.flipboard.data.models.ValidImage
import display.ScreenMetrics

/**
 * An [ImageSource] backed by a [ValidImage].
 */
class ValidImageSource(private val image: ValidImage) : ImageSource() {
    override val url = image.url
    override val width = image.width
    override val height = image.height
    override val sizes = image.sizes
    override val focalPoint = image.focalPoint
    override val animated = image.animated

    override fun getScaledUrl(width: Int, height: Int): String {
        return image.getScaledUrl(width, height, ScreenMetrics.metrics.xdpi, ScreenMetrics.metrics.ydpi)
    }
}
