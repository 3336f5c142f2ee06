/*
 * Hosts a classic ImageView inside Compose so the app's image loader can fill it. The modifier
 * chain sizes the view, clips it round, paints the placeholder colour and border, and sets the
 * accessibility label. The view's update block then starts a circular load of the URL.
 */
package image

import android.widget.ImageView
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import flipboard.util.ImageLoader

/** A round avatar loaded from [url] by the app's image loader, on [backgroundColor] until it arrives. */
@Composable
fun ImageAsync(size: Dp, contentDescription: String, url: String?, backgroundColor: Color, borderWidth: Dp = 0.dp, onClick: (() -> Unit)? = null,
               loader: ImageLoader = ImageLoader) {
    // The clip comes before the background, so the colour fills only the circle; the border is
    // drawn light grey along the same circle.
    val shaped = Modifier.size(size).clip(CircleShape).background(backgroundColor).border(borderWidth, Color.LightGray, CircleShape)
        .semantics { this.contentDescription = contentDescription }
    // Clickable is added only when a handler is given, so a plain avatar carries no click
    // semantics.
    AndroidView(::ImageView, if (onClick != null) shaped.clickable(onClick = onClick) else shaped) {
        loader.with(it.context).loadUrl(url).circle().into(it)
    }
}
