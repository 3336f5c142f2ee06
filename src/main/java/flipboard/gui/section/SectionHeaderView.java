/*
 * Builds the header as a vertical stack whose order comes from insertion indexes. The separator is
 * added first, setToolbar puts the toolbar at index 0 above it, and SectionPage.bindHeader later
 * inserts a subsection bar at index 1, between the two. The title TextView is created once and
 * moved into whichever toolbar is set. Title, toolbar title and separator colors all come from
 * applyColors, which reads the inverted and separatorAlwaysHidden flags, so every setter that
 * changes one of them calls it again.
 */
package flipboard.gui.section;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;

import flipboard.app.R;
import flipboard.service.FlipboardManager;
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.schedulers.Schedulers;

/**
 * The header at the top of a section page: the section's toolbar (title, masthead, menu and the
 * dot for unread notifications), an optional subsection bar and a separator line.
 */
public class SectionHeaderView extends LinearLayout {
    @Nullable private Toolbar toolbar;
    private final TextView titleView;
    private final View separator;
    private boolean titleHidden;
    private boolean separatorAlwaysHidden;
    private boolean inverted;

    public SectionHeaderView(Context context) {
        super(context);
        setOrientation(VERTICAL);
        titleView = new TextView(context);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        titleView.setSingleLine(true);
        titleView.setGravity(Gravity.CENTER_VERTICAL);
        separator = new View(context);
        // The separator is one density-rounded pixel line but never thinner than 1 px: density
        // 2.625 gives 3 px, and density 0.4 rounds to 0 and is raised to 1.
        int line = Math.max(1, Math.round(getResources().getDisplayMetrics().density));
        addView(separator, new LayoutParams(LayoutParams.MATCH_PARENT, line));
        // Runs before any toolbar exists, so only the title and separator get colored here.
        applyColors();
    }

    @Nullable
    public Toolbar getToolbar() {
        return toolbar;
    }

    /** Puts the toolbar at the top of the header, with the title view as its custom view. */
    public void setToolbar(Toolbar toolbar) {
        // A second call replaces the earlier toolbar instead of stacking another one above the
        // separator.
        if (this.toolbar != null) {
            removeView(this.toolbar);
        }
        this.toolbar = toolbar;
        // A view can have only one parent, so the title is detached from any earlier toolbar
        // before it joins this one.
        if (titleView.getParent() != null) {
            ((android.view.ViewGroup) titleView.getParent()).removeView(titleView);
        }
        toolbar.addView(titleView, new Toolbar.LayoutParams(Toolbar.LayoutParams.WRAP_CONTENT, Toolbar.LayoutParams.MATCH_PARENT));
        addView(toolbar, 0, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        // Colors are applied again now that the toolbar exists, so its title color matches the
        // inverted state.
        applyColors();
        View badge = LayoutInflater.from(getContext()).inflate(R.layout.section_header_badge, toolbar, false);
        toolbar.addView(badge);
        // The unread count is fetched on the io scheduler and applied on the main thread, because
        // view visibility may only change there. On error the badge keeps the visibility it was
        // inflated with.
        FlipboardManager.instance.getFlapClient().getApi().getUnreadCount("flipboard")
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(response -> badge.setVisibility(response.unreadCount > 0 ? VISIBLE : GONE), error -> { });
    }

    public TextView getTitleView() {
        return titleView;
    }

    public void setTitle(@Nullable CharSequence title) {
        titleView.setText(title);
        // Checks titleHidden so that a title set after hideTitle stays hidden.
        titleView.setVisibility(titleHidden ? GONE : VISIBLE);
    }

    public void hideTitle() {
        titleHidden = true;
        titleView.setVisibility(GONE);
    }

    public void setSeparatorAlwaysHidden(boolean hidden) {
        separatorAlwaysHidden = hidden;
        separator.setVisibility(hidden ? GONE : VISIBLE);
    }

    /** Light text on a dark header when inverted. */
    public void setInverted(boolean inverted) {
        this.inverted = inverted;
        applyColors();
    }

    public boolean isInverted() {
        return inverted;
    }

    private void applyColors() {
        int text = inverted ? Color.WHITE : Color.BLACK;
        titleView.setTextColor(text);
        if (toolbar != null) {
            toolbar.setTitleTextColor(text);
        }
        separator.setBackgroundColor(inverted ? 0x33FFFFFF : 0x22000000);
        // Visibility is applied again on every color change, so toggling inversion never brings
        // back a separator that is always hidden.
        separator.setVisibility(separatorAlwaysHidden ? GONE : VISIBLE);
    }
}
