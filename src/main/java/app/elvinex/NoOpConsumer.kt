package app.elvinex

import app.core.CoreActionStates
import kotlin.jvm.internal.Lambda

/** Callback that ignores the states handed to it. */
internal object NoOpConsumer : Lambda<Unit>(1), (CoreActionStates) -> Unit {
    fun accept(it: CoreActionStates) {}

    /**
     * Always returns Unit; the states passed in are dropped unread.
     */
    override fun invoke(it: CoreActionStates) {
        accept(it)
    }
}
