package flipboard.gui.section

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * Compose state holder for a count and three flags
 */
class SectionUiState {
    /**
     * Each property is Compose state, so writes recompose readers; starts at zero, expanded and
     * enabled.
     */
    var count by mutableStateOf(0)
    var hidden by mutableStateOf(false)
    var expanded by mutableStateOf(true)
    var enabled by mutableStateOf(true)
}
