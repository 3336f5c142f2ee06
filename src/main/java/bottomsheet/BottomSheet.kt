/*
 * Draws a modal bottom sheet over a scrim, and the sheet's visible height follows one of three
 * ModalBottomSheetValue states: Hidden at 0, HalfExpanded at two thirds of the available height,
 * and Expanded filling it. Vertical drags on the sheet and nested scrolls from its content add up
 * in a temporary offset. When the gesture ends, the offset's size and direction pick the next
 * state and the offset is reset. The state's height plus the offset is animated into the content
 * height, and when that animation settles at zero the caller's onDismiss runs.
 */
package bottomsheet

import androidx.compose.animation.core.TweenSpec
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.gestures.detectVerticalDragGestures
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material.ExperimentalMaterialApi
import androidx.compose.material.MaterialTheme
import androidx.compose.material.ModalBottomSheetDefaults
import androidx.compose.material.ModalBottomSheetValue
import androidx.compose.material.Surface
import androidx.compose.material.contentColorFor
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.nestedscroll.NestedScrollConnection
import androidx.compose.ui.input.nestedscroll.NestedScrollSource
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Velocity
import androidx.compose.ui.unit.dp
import keyboard.Keyboard
import keyboard.keyboardAsState
import kotlinx.coroutines.launch

/**
 * initialState only seeds the remembered sheetValue, which is remembered without a key, so later
 * changes to this argument are ignored.
 */
@OptIn(ExperimentalMaterialApi::class)
@Composable
fun ComposeBottomSheet(
    sheetContent: @Composable ColumnScope.() -> Unit,
    modifier: Modifier = Modifier,
    initialState: ModalBottomSheetValue,
    containerColor: Color = MaterialTheme.colors.surface,
    contentColor: Color = contentColorFor(containerColor),
    scrimColor: Color = ModalBottomSheetDefaults.scrimColor,
    onDismiss: () -> Unit
) {
    val density = LocalDensity.current
    val scope = rememberCoroutineScope()
    var sheetOffset by remember { mutableStateOf(0.dp) }
    var sheetValue by remember { mutableStateOf(initialState) }

    val keyboardState = keyboardAsState()
    // This is checked on every recomposition, so while the keyboard stays open, any state set by a
    // drag or scrim tap is overwritten with Expanded on the next pass.
    if (sheetValue != ModalBottomSheetValue.Expanded && keyboardState.value == Keyboard.Opened) {
        sheetValue = ModalBottomSheetValue.Expanded
    }

    BoxWithConstraints(modifier = modifier) {
        val maxHeight = this.maxHeight

        // These are target heights, not positions; for example, with maxHeight 900dp, HalfExpanded
        // gives 600dp and Hidden gives 0dp.
        val offsetTarget = when (sheetValue) {
            ModalBottomSheetValue.Expanded -> maxHeight
            ModalBottomSheetValue.HalfExpanded -> maxHeight * 2 / 3
            else -> 0.dp
        }

        sheetOffset = offsetTarget
        // Positive values mean the finger moved up, because drag deltas are subtracted. It only
        // holds the current gesture's delta and is added on top of the state's height.
        var offsetState by remember { mutableStateOf(0.dp) }

        // Settles the sheet into another state depending on how far it was dragged
        fun scrollFinished() {
            // With maxHeight 720dp the thresholds are 30dp up to expand, 288dp down from Expanded
            // to hide, 30dp down from Expanded to half-expand, and 60dp down from HalfExpanded to
            // hide; a 100dp downward drag while Expanded therefore lands on HalfExpanded.
            if (offsetState > maxHeight / 24) {
                scope.launch { sheetValue = ModalBottomSheetValue.Expanded }
            } else if (offsetState < -maxHeight * 2 / 5 && sheetValue == ModalBottomSheetValue.Expanded) {
                scope.launch { sheetValue = ModalBottomSheetValue.Hidden }
            } else if (offsetState < -maxHeight / 24 && sheetValue == ModalBottomSheetValue.Expanded) {
                scope.launch { sheetValue = ModalBottomSheetValue.HalfExpanded }
            } else if (offsetState < -maxHeight / 12 && sheetValue == ModalBottomSheetValue.HalfExpanded) {
                scope.launch { sheetValue = ModalBottomSheetValue.Hidden }
            }
            // The offset is reset after every gesture, even when no branch matched, so a short
            // drag animates back to the current state's height.
            offsetState = 0.dp
        }

        val totalOffset = sheetOffset + offsetState
        // onDismiss runs only when the animation ends at exactly 0dp, such as after the state
        // becomes Hidden and no drag is in progress.
        val scrollOffset by animateDpAsState(
            targetValue = totalOffset,
            finishedListener = {
                if (it.compareTo(0.dp) == 0) {
                    onDismiss()
                }
            }
        )

        val surfaceModifier = when (sheetValue) {
            ModalBottomSheetValue.Expanded -> Modifier.fillMaxSize().align(Alignment.Center)
            else -> Modifier.fillMaxWidth().align(Alignment.BottomCenter)
        }
        // When Expanded, the column fills the box, so the animated height only takes effect in the
        // other two states.
        val contentModifier = when (sheetValue) {
            ModalBottomSheetValue.Expanded -> Modifier.fillMaxSize().align(Alignment.Center)
            else -> Modifier.fillMaxWidth().height(scrollOffset)
        }

        // The scrim is placed before the Surface so it is drawn beneath the sheet. Tapping it sets
        // Hidden, and the height then animates to zero, which calls onDismiss.
        Scrim(
            color = scrimColor,
            onDismiss = { scope.launch { sheetValue = ModalBottomSheetValue.Hidden } }
        )

        Surface(
            modifier = surfaceModifier
                .pointerInput(Unit) {
                    // dragAmount is in pixels and positive downward, so converting it and
                    // subtracting it makes an upward drag grow the sheet. A cancelled drag drops
                    // the offset without choosing a new state.
                    detectVerticalDragGestures(
                        onDragEnd = { scrollFinished() },
                        onDragCancel = { offsetState = 0.dp },
                        onVerticalDrag = { change, dragAmount ->
                            change.consume()
                            offsetState -= with(density) { dragAmount.toDp() }
                        }
                    )
                }
                // Nested scrolls drag the sheet unless it is fully expanded
                .nestedScroll(object : NestedScrollConnection {
                    // Before the child scrolls, the sheet takes the whole touch drag unless it is
                    // Expanded, so the content can only scroll itself in the Expanded state.
                    override fun onPreScroll(available: Offset, source: NestedScrollSource): Offset {
                        return if (source == NestedScrollSource.Drag && sheetValue != ModalBottomSheetValue.Expanded) {
                            offsetState -= with(density) { available.y.toDp() }
                            available
                        } else {
                            super.onPreScroll(available, source)
                        }
                    }

                    // In every state, drag the child could not use, such as pulling down past its
                    // top, moves the sheet.
                    override fun onPostScroll(consumed: Offset, available: Offset, source: NestedScrollSource): Offset {
                        return if (source == NestedScrollSource.Drag) {
                            offsetState -= with(density) { available.y.toDp() }
                            available
                        } else {
                            super.onPreScroll(available, source)
                        }
                    }

                    // Returning the whole velocity leaves none for the child to fling while the
                    // sheet is not Expanded.
                    override suspend fun onPreFling(available: Velocity): Velocity {
                        if (sheetValue != ModalBottomSheetValue.Expanded) {
                            return available
                        }
                        return super.onPreFling(available)
                    }

                    override suspend fun onPostFling(consumed: Velocity, available: Velocity): Velocity {
                        // A fling ends the nested gesture, so the built-up offset is turned into a
                        // state here, just as at the end of a direct drag.
                        scrollFinished()
                        return super.onPostFling(consumed, available)
                    }
                }),
            shape = MaterialTheme.shapes.large,
            color = containerColor,
            contentColor = contentColor,
            elevation = ModalBottomSheetDefaults.Elevation
        ) {
            Column(modifier = contentModifier) {
                sheetContent()
            }
        }
    }
}

@Composable
private fun Scrim(
    color: Color,
    onDismiss: () -> Unit
) {
    // An unspecified color skips the scrim entirely, leaving no area to tap for dismissal.
    if (color != Color.Unspecified) {
        val alpha by animateFloatAsState(targetValue = 1f, animationSpec = TweenSpec())

        val dismissModifier = Modifier
            .fillMaxSize()
            .pointerInput(onDismiss) { detectTapGestures { onDismiss() } }
            .semantics(mergeDescendants = true) {
                // This gives accessibility services the same dismiss action as a tap; returning
                // true reports the action as handled.
                onClick {
                    onDismiss()
                    true
                }
            }

        Canvas(dismissModifier) {
            drawRect(color = color, alpha = alpha)
        }
    }
}
