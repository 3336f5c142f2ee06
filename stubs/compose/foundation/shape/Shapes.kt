package z

/* Stand-in for compose-foundation's RoundedCornerShape under the name app/elvinex calls: the corner radius (dp). */
object g_2 {
    fun c(size: Float) = size
}
