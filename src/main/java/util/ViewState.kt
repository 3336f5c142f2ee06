package util

import android.text.TextUtils
import android.view.View
import android.widget.ImageView
import extensions.setInvertedTint
import java.util.Locale

/** The layout direction for text in [language] (an ISO code such as "en" or "ar"); left to right when unknown. */
fun layoutDirectionForLanguage(language: String?): Int =
    if (language.isNullOrEmpty()) View.LAYOUT_DIRECTION_LTR
    else TextUtils.getLayoutDirectionFromLocale(Locale(language))

/**
 * Colors a chameleon icon (flip, overflow) for what lies under it: white over a full-bleed image
 * when [inverted], its normal colors otherwise. [selected] is the icon's selected state.
 */
fun updateChameleonState(view: ImageView, inverted: Boolean, selected: Boolean) = view.setInvertedTint(inverted, selected)
