/*
 * Item card with a rate button added under its text column; the button's visibility records
 * whether the reader has already rated in this view.
 */
package flipboard.gui.section.item

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.AttributeSet
import android.widget.Button
import flipboard.model.FeedItem
import res.StringRes

/**
 * Asks the reader to rate the app. "Rate" opens the app's page in the store and thanks the
 * reader.
 */
class RateMeItemView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : ItemCardView(context, attrs) {
    private val rateButton = Button(context)

    init {
        rateButton.setText(StringRes.item_card_rate_me_button)
        rateButton.setOnClickListener {
            // The market: scheme hands the store page to the store app; NEW_TASK is needed when
            // the context is not an activity.
            context.startActivity(
                Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + context.packageName))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            )
            setTextOrGone(titleView, context.getString(StringRes.item_card_rate_me_thanks))
            rateButton.visibility = GONE
        }
        textColumn.addView(rateButton)
    }

    override fun show(item: FeedItem) {
        super.show(item)
        // Show puts the prompt back only while the button is visible, so the thanks survives
        // rebinding.
        if (rateButton.visibility == VISIBLE) {
            setTextOrGone(titleView, context.getString(StringRes.item_card_rate_me_prompt))
        }
    }
}
