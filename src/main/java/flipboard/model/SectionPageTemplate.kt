/*
 * Describes a page layout as areas in item order, so the item count is the area count. Every area
 * answers each geometry value for either orientation.
 */
package flipboard.model

/**
 * The layout of one flip page: an area per item. Area sizes and offsets are fractions of the page,
 * with landscape values where they differ from portrait.
 */
data class SectionPageTemplate(
    val name: String = "",
    val areas: List<Area> = emptyList(),
    val allowOverlayLogo: Boolean = false,
) {
    val numberOfItems: Int
        get() = areas.size

    /** The areas in item order; each area carries its own portrait and landscape geometry. */
    fun getAreas(isPortrait: Boolean): List<Area> = areas

    data class Area(
        val y: Float = 0f,
        val width: Float = 1f,
        val height: Float = 1f,
        val landscapeY: Float? = null,
        val landscapeWidth: Float? = null,
        val landscapeHeight: Float? = null,
        val fullBleedPortrait: Boolean = false,
        val fullBleedLandscape: Boolean = false,
    ) {
        /**
         * In landscape each value falls back to its portrait value when the landscape one is null.
         * For example, y 0.5 with landscapeY null gives 0.5 in both orientations, while landscapeY
         * 0 gives 0 in landscape.
         */
        fun getY(isPortrait: Boolean): Float = if (isPortrait) y else landscapeY ?: y
        fun getWidth(isPortrait: Boolean): Float = if (isPortrait) width else landscapeWidth ?: width
        fun getHeight(isPortrait: Boolean): Float = if (isPortrait) height else landscapeHeight ?: height
    }
}
