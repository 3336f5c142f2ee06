/*
 * Ad page built on SectionPage with its header hidden, image-page mode switched on and score
 * drawing turned into a no-op.
 */
package flipboard.gui.section

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.view.View
import flipboard.model.Ad
import flipboard.service.Section

/**
 * Page for an ad, shown without the header.
 */
class AdSectionPage(context: Context, group: Group, section: Section, sectionCover: Section?, navFrom: String,
                    val ad: Ad) : SectionPage(context, group, section, sectionCover, null, navFrom) {

    init {
        // The safe call leaves pages without a header view untouched.
        headerView?.visibility = View.GONE
        this.setImagePage(true)
    }

    override fun drawScores(canvas: Canvas, textPaint: Paint) {
        // Ads draw nothing here.
    }
}
