/*
 * Downloads and decodes a bitmap for the URL in a coroutine keyed on that URL and holds it in
 * state remembered per URL. It draws either the image or a flat grey box. A new URL resets the
 * state to null and restarts the download, so the old image is not shown for the new address.
 */
package imageui

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.net.URL

/**
 * An image loaded from [url]. A grey box stands in while it loads, and stays when there is no
 * URL or the download fails.
 */
@Composable
fun NetworkImage(
    url: String?,
    contentDescription: String?,
    modifier: Modifier = Modifier,
    alignment: Alignment = Alignment.Center,
    contentScale: ContentScale = ContentScale.Fit,
) {
    var bitmap by remember(url) { mutableStateOf<Bitmap?>(null) }
    LaunchedEffect(url) {
        if (url != null) {
            // The download and decode run on the IO dispatcher; the result is assigned back in the
            // effect's coroutine.
            bitmap = withContext(Dispatchers.IO) {
                // Network errors, bad URLs and data that decodes to null all end as null, which
                // keeps the grey box.
                runCatching { URL(url).openStream().use { BitmapFactory.decodeStream(it) } }.getOrNull()
            }
        }
    }
    // Copied to a local so the smart cast holds across the delegated state read.
    val loaded = bitmap
    if (loaded != null) {
        Image(loaded.asImageBitmap(), contentDescription, modifier, alignment, contentScale)
    } else {
        Box(modifier.background(Color(0xFFE0E0E0)))
    }
}
