/*
 * Adds nothing to AppCompatImageView but the three standard constructors, so code and layouts can
 * refer to this type; any tint is set on it from outside.
 */
package flipboard.gui;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

/** An icon whose tint follows the background it sits on (set through the tint helpers). */
public class FLChameleonImageView extends AppCompatImageView {
    public FLChameleonImageView(Context context) {
        super(context);
    }

    public FLChameleonImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FLChameleonImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
