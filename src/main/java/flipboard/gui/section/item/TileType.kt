/*
 * Carousel tile shapes, matched by declaration order, so reordering changes their meaning.
 */
package flipboard.gui.section.item

/** The shape of a carousel's tiles; the ordinal is the DiscoveryModuleView tileType attribute's value. */
enum class TileType {
    STANDARD_SQUARE,
    TALL,
}
