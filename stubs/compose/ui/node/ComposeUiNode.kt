package compose.ui.node

/* Stand-in for Compose UI's ComposeUiNode (androidx.compose.ui.node) that app/elvinex calls: the node's factory and
 * setters, which the stand-in Composer does not need. */
interface ComposeUiNode {
    companion object {
        /**
         * Null here; Compose UI gives working functions.
         */
        val Constructor: Any? = null
        val SetDensity: Any? = null
        val SetLayoutDirection: Any? = null
        val SetMeasurePolicy: Any? = null
        val SetViewConfiguration: Any? = null
    }
}
