package app.elvinex

import app.core.CoreActionStates
import gl.l0_2
import sl.l_2
import tl.u_2

/** Callback that ignores the states handed to it. */
internal object NoOpConsumer : u_2(1), l_2<CoreActionStates, l0_2> {
    fun accept(it: CoreActionStates) {}

    /**
     * Always returns l0_2.a; the states passed in are dropped unread.
     */
    override fun invoke(it: CoreActionStates): l0_2 {
        accept(it)
        return l0_2.a
    }
}
