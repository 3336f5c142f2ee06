/*
 * Groups one UI state for each core action, each starting as a new default SectionUiState.
 */
package flipboard.gui.section

class CoreActionStates(
    val likeState: SectionUiState = SectionUiState(),
    val commentState: SectionUiState = SectionUiState(),
    val flipState: SectionUiState = SectionUiState(),
    val shareState: SectionUiState = SectionUiState()
)
