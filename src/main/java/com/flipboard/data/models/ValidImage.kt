/*
 * Describes an image with its renditions and picks the one to load for a given display size.
 */
package com.flipboard.data.models

/**
 * An image known to have a URL, with its original size (0 when unknown), its other renditions ([sizes]),
 * the point to keep in view when cropped ([focalPoint]: x, y as fractions) and whether it moves.
 */
data class ValidImage(
    val url: String,
    val width: Int = 0,
    val height: Int = 0,
    val sizes: List<ValidImage> = emptyList(),
    val focalPoint: List<Float>? = null,
    val animated: Boolean = false,
) {
    /**
     * The URL of the smallest rendition that fills width x height dp on a screen of xdpi x ydpi dots
     * per inch (width * xdpi / 160 pixels across), else of the largest one.
     */
    fun getScaledUrl(width: Int, height: Int, xdpi: Float, ydpi: Float): String {
        // Sorting by pixel area makes the first match the smallest fit, and this image joins its
        // own sizes. For example, a 100x100 dp slot at 320 dpi needs 200x200 px, so a 300x300
        // rendition beats a 150x150 one.
        val all = (sizes + this).sortedBy { it.width * it.height }
        val wanted = all.firstOrNull { it.width >= width * xdpi / 160 && it.height >= height * ydpi / 160 }
        return (wanted ?: all.last()).url
    }
}
