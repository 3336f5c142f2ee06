package flipboard.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.widget.Toolbar;

import flipboard.app.R;

/** The app's start: the launcher's entry point, and where the app restarts after its data is reset. */
public class LaunchActivity extends FlipboardActivity {
    public static final String EXTRA_NAV_FROM = "extra_nav_from";

    public static Intent createIntent(Context context, String navFrom) {
        return new Intent(context, LaunchActivity.class).putExtra(EXTRA_NAV_FROM, navFrom);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.launch_activity);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
    }
}
