/*
 * Picks the module view that DiscoModItemView builds: GRID or CAROUSEL.
 */
package flipboard.gui.section.item

/** How a discovery module shows its tiles: a grid of four, or a carousel that scrolls sideways. */
enum class DiscoModStyle {
    GRID,
    CAROUSEL,
}
