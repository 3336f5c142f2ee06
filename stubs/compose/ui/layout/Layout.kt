package compose.ui.layout

import compose.runtime.Composer
import compose.runtime.SkippableUpdater
import compose.ui.Modifier

/* Stand-in for Compose UI's materializerOf (androidx.compose.ui.layout) that app/elvinex calls: does nothing. */
fun materializerOf(modifier: Modifier): Function3<SkippableUpdater, Composer, Int, Unit> = { _, _, _ -> }
