package compose.foundation.shape

/* Stand-in for compose-foundation's RoundedCornerShape that app/elvinex calls: the corner radius (dp). */
fun RoundedCornerShape(size: Float) = size
