package f0

/* Stand-in for a compose-material filled icon (Icons.Filled.Edit; the real one is not named) under the name
 * app/elvinex calls: the icon is its word. */
object b_2 {
    fun a(icons: d0.a_2.b_2) = "Edit"
}
