/*
 * Builds the fixed list of page templates once, when the object is first used. Each template is a
 * name plus the areas its items fill, with positions and sizes given as fractions such as 0.5 of
 * the page. Some areas carry separate landscape values, so their layout changes when the device is
 * turned.
 */
package flipboard.service

import flipboard.model.SectionPageTemplate
import flipboard.model.SectionPageTemplate.Area

/**
 * The page templates the app lays its flip pages out with (FlipboardManager.pageTemplates): the plain
 * ones by how many items they hold, then the ones reserved for videos, sponsored storyboards and the
 * home carousel.
 */
object PageTemplateCatalog {
    @JvmField
    val templates: List<SectionPageTemplate> = listOf(
        SectionPageTemplate("single", listOf(Area())),
        SectionPageTemplate("two", listOf(
            Area(height = 0.5f, landscapeWidth = 0.5f, landscapeHeight = 1f),
            Area(y = 0.5f, height = 0.5f, landscapeY = 0f, landscapeWidth = 0.5f, landscapeHeight = 1f),
        )),
        SectionPageTemplate("three", listOf(
            Area(height = 0.5f, landscapeWidth = 0.5f, landscapeHeight = 1f),
            Area(y = 0.5f, width = 0.5f, height = 0.5f, landscapeY = 0f, landscapeHeight = 0.5f),
            Area(y = 0.5f, width = 0.5f, height = 0.5f, landscapeY = 0.5f, landscapeHeight = 0.5f),
        )),
        SectionPageTemplate("four", listOf(
            Area(width = 0.5f, height = 0.5f),
            Area(width = 0.5f, height = 0.5f),
            Area(y = 0.5f, width = 0.5f, height = 0.5f),
            Area(y = 0.5f, width = 0.5f, height = 0.5f),
        )),
        SectionPageTemplate("video", listOf(Area(fullBleedPortrait = true))),
        SectionPageTemplate("sponsored_storyboard", listOf(Area(fullBleedPortrait = true, fullBleedLandscape = true))),
        SectionPageTemplate("home_carousel", listOf(Area(fullBleedPortrait = true, fullBleedLandscape = true)), allowOverlayLogo = true),
    )
}
