/*
 * Each with or from call makes a new builder that collects one request's options, and into runs
 * that request: a cache hit is shown at once; otherwise the placeholder is shown and a download
 * starts. The process-wide cache is keyed by URL alone, so circle and size options don't change
 * the key, and the first bitmap decoded for a URL serves later requests. The view's tag under
 * image_loader_url is the shared state that lets a late result see that the view was given another
 * image.
 */
package flipboard.util

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.drawable.Drawable
import android.util.LruCache
import android.widget.ImageView
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory
import com.flipboard.data.models.ValidImage
import flipboard.app.R
import flipboard.model.Image
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Single
import io.reactivex.rxjava3.schedulers.Schedulers
import java.net.URL

/**
 * Loads images from the network into image views: `ImageLoader.with(context).load(image).into(view)`.
 * Bitmaps are downloaded on the I/O scheduler, kept in a small memory cache and set on the main
 * thread, unless the view was given another image in the meantime (recycled rows).
 */
object ImageLoader {
    /**
     * Default bound on decoded width and height when the view's size is not used.
     */
    private const val MAX_DECODED_SIZE = 1024
    /**
     * 16 MiB measured in bytes, because sizeOf returns each bitmap's byteCount; without sizeOf,
     * LruCache would count entries.
     */
    private val cache = object : LruCache<String, Bitmap>(16 * 1024 * 1024) {
        override fun sizeOf(key: String, value: Bitmap): Int = value.byteCount
    }

    fun with(context: Context): Builder = Builder(context)

    fun from(context: Context): Builder = Builder(context)

    class Builder internal constructor(private val context: Context) {
        private var url: String? = null
        private var circle = false
        private var placeholderRes = 0
        private var placeholderDrawable: Drawable? = null
        private var fitToView = false

        /** Crops the image to a circle (avatars). */
        fun circle(): Builder = apply { circle = true }

        fun circleCrop(): Builder = circle()

        fun asCircle(): Builder = circle()

        /** A drawable shown until the image arrives, and instead of it when there is none. */
        fun placeholder(drawableRes: Int): Builder = apply { placeholderRes = drawableRes }

        fun from(drawableRes: Int): Builder = placeholder(drawableRes)

        fun placeholder(drawable: Drawable): Builder = apply { placeholderDrawable = drawable }

        /** Starts the request afresh (the builder is already one request). */
        fun newRequest(): Builder = this

        fun loadImage(image: Image): Builder = load(image)

        fun load(image: Image?): Builder = loadUrl(image?.largestAvailableUrl)

        fun loadValid(image: ValidImage): Builder = loadUrl(image.url)

        /** Decodes the image no larger than the view it goes into (once that view has a size). */
        fun fitToView(): Builder = apply { fitToView = true }

        // Blank and null URLs both become null, which into treats as no image: only the
        // placeholder is shown.
        fun loadUrl(url: String?): Builder = apply { this.url = url?.takeIf { it.isNotBlank() } }

        fun into(view: ImageView) {
            val url = url
            // Set first, even to null, so an older download finishing later sees a different tag
            // and leaves the view alone.
            view.setTag(R.id.image_loader_url, url)
            val cached = url?.let { cache.get(it) }
            if (cached != null) {
                view.setImageDrawable(drawableOf(cached))
                return
            }
            // A placeholder drawable wins over a resource; with neither, the view is cleared, so a
            // recycled view stops showing its old bitmap.
            view.setImageDrawable(placeholderDrawable ?: if (placeholderRes != 0) ContextCompat.getDrawable(context, placeholderRes) else null)
            if (url == null) return
            // Before layout the width is 0 and 1024 is used. Example: a laid-out 300x200 view
            // gives 300.
            val maxSize = if (fitToView && view.width > 0) maxOf(view.width, view.height) else MAX_DECODED_SIZE
            // On failure only a debug log is written, and the view keeps its placeholder.
            Single.fromCallable { download(url, maxSize) }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ bitmap ->
                    cache.put(url, bitmap)
                    // A recycled view may have been handed another image since.
                    if (view.getTag(R.id.image_loader_url) == url) {
                        view.setImageDrawable(drawableOf(bitmap))
                    }
                }, { error -> android.util.Log.d("ImageLoader", "could not load $url", error) })
        }

        // The shape is applied at display time, so one cached bitmap serves round and plain
        // requests.
        private fun drawableOf(bitmap: Bitmap): Drawable =
            if (circle) {
                RoundedBitmapDrawableFactory.create(context.resources, bitmap).apply { isCircular = true }
            } else {
                android.graphics.drawable.BitmapDrawable(context.resources, bitmap)
            }
    }

    private fun download(url: String, maxSize: Int): Bitmap {
        // Reads the whole image into memory on the I/O thread before decoding.
        val bytes = URL(url).openStream().use { it.readBytes() }
        // This pass reads only the image's dimensions, without allocating pixels.
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
        var sample = 1
        // Doubles the sample until the next halving would drop below maxSize, so each decoded side
        // stays under twice maxSize. Example: 4000x3000 with 1024 stops at 2 (4000/4 = 1000 <
        // 1024) and decodes 2000x1500.
        while (bounds.outWidth / (sample * 2) >= maxSize || bounds.outHeight / (sample * 2) >= maxSize) {
            sample *= 2
        }
        val options = BitmapFactory.Options().apply { inSampleSize = sample }
        // Bytes that are not an image decode to null, and the download fails with this exception.
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.size, options)
            ?: throw IllegalStateException("$url is not an image")
    }
}
