package flipboard.activities;

import androidx.appcompat.app.AppCompatActivity;

/** The base of the app's screens. */
public class FlipboardActivity extends AppCompatActivity {
}
