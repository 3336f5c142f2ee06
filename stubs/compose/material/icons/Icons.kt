package compose.material.icons

/* Stand-in for compose-material's Icons.Filled that app/elvinex calls. */
object Icons {
    object Filled
}
