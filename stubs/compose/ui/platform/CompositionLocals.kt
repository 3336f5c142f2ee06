/*
 * Null, unlike Compose's CompositionLocals.
 */
package compose.ui.platform

/* Stand-in for Compose UI's CompositionLocals (LocalDensity, LocalLayoutDirection, LocalViewConfiguration) that
 * app/elvinex calls: the stand-in Composer needs none of them. */
val LocalDensity: Any? = null
val LocalLayoutDirection: Any? = null
val LocalViewConfiguration: Any? = null
