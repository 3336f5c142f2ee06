/*
 * A small white bold label on a rounded, mostly opaque black background.
 */
package pinui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import flipboard.app.R

/** The "Pinned" label of an item pinned to the top of its section. */
@Composable
fun PinnedBadge(modifier: Modifier = Modifier) {
    Text(
        stringResource(R.string.pinned_label),
        modifier.background(Color(0xCC000000), RoundedCornerShape(4.dp)).padding(horizontal = 8.dp, vertical = 4.dp),
        color = Color.White,
        fontSize = 12.sp,
        fontWeight = FontWeight.Bold,
    )
}
