package flipboard.gui.section

import android.content.Context
import android.util.AttributeSet
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.AbstractComposeView
import theme.AppTheme

class CoreActionsBar @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = 0
) : AbstractComposeView(context, attrs, defStyle) {
    /**
     * Plain property, not Compose state: changing it triggers no recomposition, so Content hands
     * over a new handler only on its next recomposition.
     */
    var onCoreActionClick: ((CoreActionType, Boolean) -> Unit)? = null
    /**
     * Compose state: assigning any of these recomposes the bar.
     */
    var coreActionStates by mutableStateOf(CoreActionStates())
    var centerAllActions by mutableStateOf(false)
    var backgroundAlwaysDark by mutableStateOf(false)

    @Composable
    override fun Content() {
        AppTheme {
            CoreActions(
                state = coreActionStates,
                centerAllActions = centerAllActions,
                backgroundAlwaysDark = backgroundAlwaysDark,
                onClick = onCoreActionClick
            )
        }
    }
}
