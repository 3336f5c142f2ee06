/*
 * @JvmField makes each id a static field, so Java code reads ResourceId.title_inverted directly,
 * with no getter.
 */
package res

/**
 * Resource ids that FeedItemView reads by their role rather than through R's nested classes:
 * the title colour over an image, and the scrim drawn over an image.
 */
object ResourceId {
    @JvmField
    val title_inverted: Int = R.color.title_inverted

    @JvmField
    val image_foreground: Int = R.drawable.image_foreground
}
