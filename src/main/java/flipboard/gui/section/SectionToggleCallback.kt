package flipboard.gui.section

import flipboard.service.Section

/**
 * Keeps the shared selectedSections set in step with one section's toggle state, adding the
 * section when selected and removing it when cleared.
 */
internal class SectionToggleCallback(
    private val selectedSections: MutableSet<Section>,
    private val section: Section
) : (Boolean) -> Unit {
    override fun invoke(selected: Boolean) = setSectionSelected(selected)

    fun setSectionSelected(selected: Boolean) {
        // Repeated selects or clears of the same section cannot create duplicates or fail.
        if (selected) {
            selectedSections.add(section)
        } else {
            selectedSections.remove(section)
        }
    }
}
