package compose.runtime.internal

import compose.runtime.Composer

/* Stand-in for Compose's composableLambda (androidx.compose.runtime.internal) that app/elvinex calls: the block itself. */
fun composableLambda(composer: Composer, key: Int, tracked: Boolean, block: Function2<Composer, Int, Unit>) = block
