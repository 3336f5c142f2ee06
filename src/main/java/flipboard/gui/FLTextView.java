/*
 * A text view that can swap its colours for white and back again, remembering the colours it had
 * before.
 */
package flipboard.gui;

import android.content.Context;
import android.content.res.ColorStateList;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

/** The app's text view: it can switch to the inverted (light on dark) text colour. */
public class FLTextView extends AppCompatTextView implements FLTextIntf {
    /**
     * Colours saved when inverting and set again when inversion is turned off.
     */
    private ColorStateList normalColors;
    private boolean inverted;

    public FLTextView(Context context) {
        super(context);
    }

    public FLTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FLTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /** Inverted text is white over dark backgrounds; turning it off restores the original colours. */
    public void setInverted(boolean inverted) {
        // Repeated calls change nothing; without this, a second true would save white as the
        // normal colours.
        if (inverted == this.inverted) return;
        this.inverted = inverted;
        if (inverted) {
            normalColors = getTextColors();
            setTextColor(0xFFFFFFFF);
        } else if (normalColors != null) {
            setTextColor(normalColors);
        }
    }

    public boolean isInverted() {
        return inverted;
    }
}
