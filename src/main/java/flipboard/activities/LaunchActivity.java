/*
 * Sends app start on to SectionActivity and finishes itself, so this screen never stays behind the
 * section. The user's first section is the fallback target on every path. Before choosing, it
 * starts reloading the user's stored state and, when signed in, their account and magazines. An
 * intent with data waits for the invite result; any other intent opens at once, and both paths end
 * in open.
 */
package flipboard.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.widget.Toolbar;

import flipboard.app.R;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;

/**
 * The app's start: the launcher's entry point, and where the app restarts after its data is reset. It
 * opens the user's home section, their first, or the magazine of an invite link opened in the app.
 */
public class LaunchActivity extends FlipboardActivity {
    public static final String EXTRA_NAV_FROM = "extra_nav_from";

    /**
     * The navFrom passed here is handed on to SectionActivity; when it is null, onCreate uses
     * "launch".
     */
    public static Intent createIntent(Context context, String navFrom) {
        return new Intent(context, LaunchActivity.class).putExtra(EXTRA_NAV_FROM, navFrom);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.launch_activity);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        String navFrom = getIntent().getStringExtra(EXTRA_NAV_FROM);
        // Read before loadState starts, so the home target is the first section as it stands now.
        Section home = FlipboardManager.instance.getUser().getSections().get(0);
        // What the user follows and muted, as stored on the server.
        FlipboardManager.instance.getUser().loadState();
        if (!FlipboardManager.instance.getUser().isLoggedOut()) {
            // A signed-in user's account, and the magazines they made or contribute to.
            FlipboardManager.instance.getUser().refreshAccount();
            FlipboardManager.instance.getUser().syncMagazines();
        }
        // If the invite fails, the error handler opens the home section with "launch", so this
        // screen still moves on.
        if (getIntent().getData() != null) {
            // An invite link opens its magazine, where the invite waits on the cover.
            invites.InviteManager.getInstance().receiveInvite(getIntent().getData()).subscribe(id -> open(id, "invite"), e -> open(home.getRemoteId(), "launch"));
        } else {
            open(home.getRemoteId(), navFrom != null ? navFrom : "launch");
        }
    }

    /**
     * finish() right after startActivity means Back from the section does not come back to this
     * screen.
     */
    private void open(String sectionId, String navFrom) {
        startActivity(SectionActivity.Companion.createIntent(this, sectionId, navFrom));
        finish();
    }
}
