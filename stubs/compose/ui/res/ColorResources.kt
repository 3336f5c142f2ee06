package q1

/* Stand-in for Compose UI's colorResource (androidx.compose.ui.res) under the name app/elvinex calls: an ARGB colour. */
object c_2 {
    fun a(id: Int, composer: h0.j_2, changed: Int): Long = composer.context.getColor(id).toLong()
}
