/*
 * Hosts a composable in a dialog: subclasses supply dialogContent, onCreateView wraps it in a
 * ComposeView, and onStart stretches the dialog window to full width once that window exists.
 */
package flipboard.gui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.fragment.app.DialogFragment

/** A dialog fragment whose content is a composable. */
abstract class BaseDialogFragment : DialogFragment() {
    abstract val dialogContent: @Composable () -> Unit

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        ComposeView(requireContext()).apply {
            // Keeps the composition alive until the fragment's view lifecycle is destroyed,
            // instead of ending it when the view is detached.
            setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed)
            setContent { dialogContent() }
        }

    override fun onStart() {
        super.onStart()
        // Done in onStart because the window exists only once the dialog has been created; the
        // width fills the available space and the height follows the content.
        dialog?.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
    }
}
