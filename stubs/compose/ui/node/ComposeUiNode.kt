package n1

/* Stand-in for Compose UI's ComposeUiNode (androidx.compose.ui.node) under the names app/elvinex calls: the node's
 * factory and setters, which the stand-in composer (h0.j_2) does not need. */
interface a_2 {
    companion object j0 {
        fun a(): Any? = null
        fun b(): Any? = null
        fun c(): Any? = null
        fun d(): Any? = null
        fun f(): Any? = null
    }
}
