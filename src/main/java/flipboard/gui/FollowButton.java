/*
 * A text button that, when tapped, unfollows a followed section at once and tells the user, or
 * follows an unfollowed one and then calls onShowPersonalizeSheet. The follow state is read from
 * FollowButtonSupport each time, and updateState redraws text, selection and colour after every
 * change of section, inversion or a tap. The static confirmUnfollow methods serve other screens:
 * one only shows the notice, the other asks first.
 */
package flipboard.gui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.appcompat.widget.AppCompatTextView;

import flipboard.app.R;
import flipboard.model.Ad;
import flipboard.service.Section;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;

/**
 * Follows or unfollows its section on tap, and shows which of the two a tap would do.
 */
public class FollowButton extends AppCompatTextView implements View.OnClickListener {
    private Section section;
    private String feedId;
    /**
     * Used as navFrom when setFrom is never called.
     */
    private String from = "section_item";
    private Ad ad;
    private boolean followEnabled = true;
    private boolean inverted;
    private Function0<Unit> onShowPersonalizeSheet;

    public FollowButton(Context context) {
        this(context, null);
    }

    public FollowButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnClickListener(this);
        // With no section yet, this shows the follow label.
        updateState();
    }

    public void setSection(Section section) {
        this.section = section;
        updateState();
    }

    public String getFeedId() {
        return feedId;
    }

    public void setFeedId(String feedId) {
        this.feedId = feedId;
    }

    /** The nav-from value reported with follows made through this button. */
    public void setFrom(String from) {
        this.from = from;
    }

    /** The ad this button belongs to: a follow then counts as a click on it. */
    public void setAd(Ad ad) {
        this.ad = ad;
    }

    public void setFollowEnabled(boolean followEnabled) {
        this.followEnabled = followEnabled;
        // Disabling the view as well stops it taking clicks; onClick checks the flag too.
        setEnabled(followEnabled);
    }

    /** Inverted buttons are drawn light on the dark backgrounds of full-bleed items. */
    public void setInverted(boolean inverted) {
        this.inverted = inverted;
        updateState();
    }

    public Function0<Unit> getOnShowPersonalizeSheet() {
        return onShowPersonalizeSheet;
    }

    /** Called after a follow, so the host can offer to personalize the new section. */
    public void setOnShowPersonalizeSheet(Function0<Unit> onShowPersonalizeSheet) {
        this.onShowPersonalizeSheet = onShowPersonalizeSheet;
    }

    @Override
    public void onClick(View v) {
        // Does nothing until a section is set, or while follows are disabled.
        if (section == null || !followEnabled) return;
        if (FollowButtonSupport.isFollowing(section)) {
            // No confirmation here: the notice is shown and the section unfollowed in the same
            // tap.
            confirmUnfollow(this, section, from);
            FollowButtonSupport.unfollow(section);
        } else {
            FollowButtonSupport.follow(section, from, ad);
            if (onShowPersonalizeSheet != null) onShowPersonalizeSheet.invoke();
        }
        // Reads the state again, so the label shows what the next tap would do.
        updateState();
    }

    private void updateState() {
        boolean following = section != null && FollowButtonSupport.isFollowing(section);
        setText(following ? R.string.follow_button_following : R.string.follow_button_follow);
        // Selected while following, so state-based backgrounds can tell the two apart.
        setSelected(following);
        // White on inverted buttons whatever the state; otherwise grey when following and red when
        // not.
        int color = inverted ? 0xFFFFFFFF : (following ? 0xFF666666 : 0xFFF52828);
        setTextColor(color);
    }

    /** Tells the user, under [view], that they no longer follow the section. */
    public static void confirmUnfollow(View view, Section section, String navFrom) {
        FollowButtonSupport.showUnfollowed(view, section, navFrom);
    }

    /** Asks the user first; only when they confirm does onConfirmed unfollow, then the user is told. */
    public static void confirmUnfollow(View view, Section section, String navFrom, Function0<Unit> onConfirmed) {
        new androidx.appcompat.app.AlertDialog.Builder(view.getContext())
                .setTitle(view.getContext().getString(R.string.unfollow_confirm_format, section.getTitle()))
                .setPositiveButton(R.string.section_option_unfollow, (dialog, which) -> {
                    // Runs the caller's unfollow before the notice; Cancel only closes the dialog.
                    onConfirmed.invoke();
                    confirmUnfollow(view, section, navFrom);
                })
                .setNegativeButton(R.string.cancel_button, null)
                .show();
    }
}
