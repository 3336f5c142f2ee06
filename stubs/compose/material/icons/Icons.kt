package d0

/* Stand-in for compose-material's Icons.Filled under the name app/elvinex calls. */
object a_2 {
    object b_2 {
        val a get() = this
    }
}
