package flipboard.gui.section

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * Compose state holder for a count and three flags
 */
class SectionUiState {
    /**
     * Each property is Compose state, so writes recompose readers; starts at zero, not selected,
     * enabled and with long press enabled.
     */
    var count by mutableStateOf(0)
    var isSelected by mutableStateOf(false)
    var isEnabled by mutableStateOf(true)
    var isLongPressEnabled by mutableStateOf(true)
}
