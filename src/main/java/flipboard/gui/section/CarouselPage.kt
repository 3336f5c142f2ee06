/*
 * One-method callback carrying whether the page is currently the shown one.
 */
package flipboard.gui.section

/** A page inside a multi-page item (carousel) that is told when it becomes the shown one. */
interface CarouselPage {
    fun setCarouselPageActive(isActive: Boolean)
}
