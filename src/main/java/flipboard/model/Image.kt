/*
 * Describes an image by its size variants and original dimensions, and derives URLs from them in
 * fixed fallback orders. The largest URL prefers xlarge down to url, the smallest prefers small up
 * to url, and the original prefers url. For example, with only mediumURL and url set, both largest
 * and smallest give mediumURL while originalURL gives url.
 */
package flipboard.model

/**
 * An image as the server describes it: URLs at several sizes and the original's dimensions.
 * `Image(url = ...)` makes one from a single known URL.
 */
class Image(
    val url: String? = null,
    val smallURL: String? = null,
    val mediumURL: String? = null,
    val largeURL: String? = null,
    val xlargeURL: String? = null,
    val original_width: Int = 0,
    val original_height: Int = 0,
    val attribution: String? = null,
    /** The image's main colours, most prominent first. */
    val dominantColors: IntArray? = null,
    private val no_crop: Boolean = false,
) {
    /** True when the image must be shown whole, never cropped to fill its area. */
    fun noCrop(): Boolean = no_crop

    /** The biggest URL the image has, or null without any. */
    @get:JvmName("largestAvailableUrlValue")
    val largestAvailableUrl: String?
        get() = xlargeURL ?: largeURL ?: mediumURL ?: smallURL ?: url

    /**
     * The property's getter is renamed on the JVM so that this function can own the
     * getLargestAvailableUrl signature.
     */
    fun getLargestAvailableUrl(): String? = largestAvailableUrl

    /** The URL of the image at its original size. */
    val originalURL: String? get() = url ?: largestAvailableUrl

    /** The smallest URL the image has, or null without any. */
    val smallestUrl: String?
        get() = smallURL ?: mediumURL ?: largeURL ?: xlargeURL ?: url

    /** Width over height of the original; 1 when the size is unknown. */
    fun aspectRatio(): Float =
        if (original_width > 0 && original_height > 0) original_width.toFloat() / original_height else 1f
}
