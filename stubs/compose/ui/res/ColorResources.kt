package compose.ui.res

import compose.runtime.Composer

/* Stand-in for Compose UI's colorResource (androidx.compose.ui.res) that app/elvinex calls: an ARGB colour. */
fun colorResource(id: Int, composer: Composer, changed: Int): Long = composer.context.getColor(id).toLong()
