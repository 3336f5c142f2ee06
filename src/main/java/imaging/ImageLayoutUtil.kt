/*
 * Checks how far a scaled image overruns a page on each axis.
 */
package imaging

object ImageLayoutUtil {
    /**
     * Whether an image scaled by [scale] to cover a [pageWidth] x [pageHeight] page loses at most
     * [tolerance] pixels on each side of the axis it overflows, i.e. can fill the page without a
     * visible crop.
     */
    fun willFitInLayout(width: Int, height: Int, pageWidth: Int, pageHeight: Int, scale: Float, tolerance: Int): Boolean {
        val overflowX = width * scale - pageWidth
        val overflowY = height * scale - pageHeight
        // The limit is two tolerances, one per side: width 1100 at scale 1 on a 1000 page with
        // tolerance 40 overflows 100, which is over 80, so the result is false.
        return overflowX <= 2 * tolerance && overflowY <= 2 * tolerance
    }
}
