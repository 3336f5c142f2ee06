/*
 * A screen laid out in code for one item. It reads the section and item ids from the intent built
 * by createIntent and finds the item through ItemOpener.findItem. It finishes at once when either
 * id is missing or no item is found. Title, image and excerpt stack at natural height above a web
 * view that takes the rest, and the image and excerpt hide when the item lacks them.
 */
package flipboard.gui.section

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.ViewGroup
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import flipboard.activities.FlipboardActivity
import app.core.ValidImageSource
import com.flipboard.data.models.ValidImage
import flipboard.util.ImageLoader

/**
 * The item screen: the item's title, image and text above its web page.
 */
class ItemDetailActivity : FlipboardActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val sectionId = intent.getStringExtra(EXTRA_SECTION_ID)
        val itemId = intent.getStringExtra(EXTRA_ITEM_ID)
        val item = if (sectionId != null && itemId != null) ItemOpener.findItem(sectionId, itemId) else null
        if (item == null) {
            // Returns before setContentView, so no views are built for a missing item.
            finish()
            return
        }
        val density = resources.displayMetrics.density
        // 16 dp of padding: at density 2 that is 32 px, and the half-pads are 16 px.
        val pad = (16 * density).toInt()

        val title = TextView(this).apply {
            text = item.title
            textSize = 22f
            setPadding(pad, pad, pad, pad / 2)
        }
        val image = ImageView(this).apply {
            adjustViewBounds = true
            scaleType = ImageView.ScaleType.CENTER_CROP
        }
        val excerpt = TextView(this).apply {
            text = item.strippedExcerptText
            setPadding(pad, pad / 2, pad, pad / 2)
        }
        val web = WebView(this).apply {
            // With a WebViewClient set, links open inside this web view instead of another app.
            webViewClient = WebViewClient()
        }
        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            addView(title, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
            addView(image, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (200 * density).toInt()))
            addView(excerpt, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
            // Height 0 with weight 1 gives the web view all the space the other three views leave.
            addView(web, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
        }
        setContentView(root)

        // An image counts only when it has a largest URL, and its original size travels with it.
        val itemImage = item.availableImage?.let { img -> img.largestAvailableUrl?.let { ValidImage(it, img.original_width, img.original_height) } }
        if (itemImage != null) {
            ImageLoader.with(this).loadUrl(ValidImageSource(itemImage).getScaledUrl(360, 200)).into(image)
        } else {
            image.visibility = ImageView.GONE
        }
        if (item.strippedExcerptText.isNullOrEmpty()) {
            excerpt.visibility = TextView.GONE
        }
        // Without a source URL, the web view stays empty.
        item.sourceURL?.let { web.loadUrl(it) }
    }

    companion object {
        /**
         * Intent keys shared by createIntent and onCreate.
         */
        const val EXTRA_SECTION_ID = "extra_section_id"
        const val EXTRA_ITEM_ID = "extra_item_id"
        const val EXTRA_NAV_FROM = "extra_nav_from"
        const val EXTRA_INITIAL_LOAD = "extra_initial_load"

        fun createIntent(context: Context, sectionId: String, itemId: String, navFrom: String, isInitialLoad: Boolean): Intent =
                Intent(context, ItemDetailActivity::class.java)
                        .putExtra(EXTRA_SECTION_ID, sectionId)
                        .putExtra(EXTRA_ITEM_ID, itemId)
                        .putExtra(EXTRA_NAV_FROM, navFrom)
                        .putExtra(EXTRA_INITIAL_LOAD, isInitialLoad)
    }
}
