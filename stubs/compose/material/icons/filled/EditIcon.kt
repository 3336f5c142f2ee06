package compose.material.icons.filled

import compose.material.icons.Icons

/* Stand-in for a compose-material filled icon (Icons.Filled.Edit) that app/elvinex calls: the icon is its word. */
val Icons.Filled.Edit get() = "Edit"
