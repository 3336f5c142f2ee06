/*
 * An image view for item and section pictures that crops to fill when built in code, and starts or
 * stops an animated drawable as its page becomes shown or hidden.
 */
package flipboard.gui;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

/** An image of an item or section; images are loaded into it by the app's image loader. */
public class FLMediaView extends AppCompatImageView {
    public FLMediaView(Context context) {
        super(context);
        // Only the view built in code sets CENTER_CROP; inflated views keep whatever scale type
        // their attributes give.
        setScaleType(ScaleType.CENTER_CROP);
    }

    public FLMediaView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FLMediaView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /** An animated image plays only while its page is the one shown. */
    public void setPageActive(boolean active) {
        // Drawables that aren't Animatable are left untouched, so static images ignore page
        // changes.
        if (getDrawable() instanceof android.graphics.drawable.Animatable) {
            android.graphics.drawable.Animatable animatable = (android.graphics.drawable.Animatable) getDrawable();
            if (active) animatable.start(); else animatable.stop();
        }
    }
}
