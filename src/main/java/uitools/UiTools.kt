/*
 * Compose and view helpers: a flow gated by the lifecycle for use in composables, and hiding the
 * soft keyboard.
 */
package uitools

import android.content.Context
import android.view.View
import android.view.inputmethod.InputMethodManager
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.flow.flatMapLatest

/** The flow, collected only while the screen is at least started. */
@OptIn(ExperimentalCoroutinesApi::class)
@Composable
fun <T> rememberFlowWithLifecycle(flow: Flow<T>): Flow<T> {
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // Keyed on the flow and the lifecycle, so a new flow object rebuilds the chain; flatMapLatest
    // cancels collection when the state falls below STARTED and collects anew on return, so a cold
    // flow starts over.
    return remember(flow, lifecycle) { lifecycle.currentStateFlow.flatMapLatest { if (it.isAtLeast(Lifecycle.State.STARTED)) flow else emptyFlow() } }
}

fun dismissKeyboard(view: View) {
    (view.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager).hideSoftInputFromWindow(view.windowToken, 0)
}
