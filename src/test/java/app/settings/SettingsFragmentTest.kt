/*
 * Opens the settings screen on the running app and checks that entries store their preference and
 * apply it: fullscreen, theme, reset, log-in, muted authors, content guide and the developer
 * category. openSettings starts the app through a replaceable lambda, launches
 * FLPreferenceActivity and idles. entry reads an entry's current summary straight from a
 * SettingsFragment. Tests then assert on stored preferences, window flags, started activities,
 * usage events or texts on screen.
 */
package app.settings

import android.app.Activity
import android.content.DialogInterface
import android.os.Looper
import android.view.WindowManager
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatDelegate
import app.core.DayNightModeManager
import flipboard.activities.AccountLoginActivity
import flipboard.activities.LaunchActivity
import flipboard.activities.MuteActivity
import flipboard.activities.SectionActivity
import flipboard.launch.AppTest
import flipboard.launch.Screen
import flipboard.launch.launch
import flipboard.preference.FLPreferenceActivity
import flipboard.service.FlipboardManager
import flipboard.service.SharedPreferencesProvider
import flipboard.toolbox.usage.UsageEvent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

/** The settings screen, opened from the running app the way the profile header's settings button opens it. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h3000dp-xhdpi")
class SettingsFragmentTest : AppTest() {
    /** Starts the app ([starting]: as the anonymous reader) and opens the settings. */
    private fun openSettings(starting: () -> Unit = { start() }): Screen {
        // Defaults to start(); a caller can pass startAs, or an empty lambda to reuse an app that
        // is already running.
        starting()
        FLPreferenceActivity.launch(screen.activity)
        screen.idle()
        return screen
    }

    /** The entry titled [title] of the settings shown by [fragment]. */
    private fun entry(fragment: SettingsFragment, title: String): androidx.preference.Preference {
        // Expects a two-level tree in which every top entry is a PreferenceGroup and the titles
        // are searched among its children. If no title matches, first throws.
        val screenPrefs = fragment.preferenceScreen
        return (0 until screenPrefs.preferenceCount).map { screenPrefs.getPreference(it) as androidx.preference.PreferenceGroup }
                .flatMap { group -> (0 until group.preferenceCount).map { group.getPreference(it) } }.first { it.title == title }
    }

    @Test
    fun fullscreenIsStoredAndApplied() {
        openSettings().tap("Fullscreen")
        // The tap both stores the boolean and sets FLAG_FULLSCREEN on the current window, and both
        // are checked.
        assertTrue(SharedPreferencesProvider.appPreferences.getBoolean("fullscreen", false))
        assertTrue(screen.activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_FULLSCREEN != 0)
    }

    @Test
    fun themeSubScreenSetsTheDayNightModeAndTheSummaryFollows() {
        openSettings().tap("Theme")
        screen.tap("Light")
        // Light must map to MODE_NIGHT_NO in AppCompat and to LIGHT in DayNightModeManager, so the
        // two agree.
        assertEquals(AppCompatDelegate.MODE_NIGHT_NO, AppCompatDelegate.getDefaultNightMode())
        assertEquals(DayNightModeManager.DayNightMode.LIGHT, DayNightModeManager.getNightMode())
        screen.back()
        // Back on the main screen, the Theme entry's summary shows the chosen mode.
        assertTrue(screen.texts().toString(), screen.texts().containsAll(listOf("Theme", "Light")))
    }

    @Test
    fun resetIsConfirmedThenTheAppRestarts() {
        openSettings().tap("Reset data and settings")
        // The reset asks for confirmation in an AlertDialog, and its positive button confirms.
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Idling the main looper runs the work posted by the confirmation before the usage event
        // and the next activity are read.
        shadowOf(Looper.getMainLooper()).idle()
        // The last exit event submitted must carry success set to 1.
        val exit = UsageEvent.submitted().last { it.action == "exit" }
        assertEquals(1, exit.get(UsageEvent.CommonEventData.success))
        // The restart goes through LaunchActivity, read from the next activity that Robolectric
        // recorded as started.
        assertEquals(LaunchActivity::class.java.name, shadowOf(screen.activity).nextStartedActivity.component!!.className)
    }

    @Test
    fun loginStartsTheSignInScreenForItsResult() {
        val settings = openSettings().activity
        screen.tap("Log in to Flipboard")
        val started = shadowOf(settings).nextStartedActivityForResult
        // The sign-in screen is started for a result with request code 1337 and is tagged as
        // coming from settings.
        assertEquals(1337, started.requestCode)
        assertEquals(AccountLoginActivity::class.java.name, started.intent.component!!.className)
        assertEquals("settings", started.intent.getStringExtra("extra_nav_from"))
    }

    /** An author muted from an item's menu (Ben's, in Pier Talk) is listed after a new start, read from the user's state on the server. */
    @Test
    fun mutedAuthorsAreListedAfterANewStartAndTheCountFollowsTheUnmute() {
        start()
        screen.activity.startActivity(SectionActivity.createIntent(screen.activity, "pier_talk", "test"))
        assertTrue(waitFor { "Morning on the pier" in screen.texts() })
        // The mute is done from the item's menu in the Pier Talk section, and the test waits until
        // social/putState is recorded.
        screen.tap("More options")
        screen.tap("Mute Ben Okafor")
        assertTrue(sent { it.endpoint == "social/putState" })
        // A new start as uid 0 rereads the user's state from the server, so the count of one muted
        // author comes from there.
        val settings = openSettings { startAs("0") }.activity
        screen.tap("1 muted author")
        assertEquals(MuteActivity::class.java.name, screen.activity.javaClass.name)
        screen.tap("Unmute Ben Okafor")
        screen.back()
        // The fragment comes from the settings activity kept from before MuteActivity opened, so
        // its summary shows whether the count followed the unmute.
        val fragment = (settings as FLPreferenceActivity).supportFragmentManager.fragments.first() as SettingsFragment
        assertEquals("No muted authors", entry(fragment, "Muted authors").summary)
    }

    @Test
    fun contentGuideShowsTheEditionPicked() {
        openSettings()
        // The content guide's summary starts as the U.S. edition.
        assertTrue(screen.texts().contains("U.S. Edition"))
        screen.tap("Content guide")
        screen.tap("UK Edition")
        screen.back()
        assertTrue(screen.texts().contains("UK Edition"))
    }

    /** Settings, once left, no longer follow the content guide: an edition picked later leaves them as they were. */
    @Test
    fun leftSettingsNoLongerFollowTheContentGuide() {
        val left = openSettings().activity as FLPreferenceActivity
        // The first settings fragment is kept before it is left, so its summary can be read
        // afterwards.
        val fragment = left.supportFragmentManager.fragments.first() as SettingsFragment
        screen.back()
        // An empty lambda opens the settings again on the app already running, with no new start.
        openSettings {}
        screen.tap("Content guide")
        screen.tap("UK Edition")
        screen.back()
        assertTrue(screen.texts().contains("UK Edition"))
        // The fragment that was left still shows the earlier edition, while the settings opened
        // later show the new one.
        assertEquals("U.S. Edition", entry(fragment, "Content guide").summary)
    }

    @Test
    fun developerCategoryShowsWhenEnabled() {
        // commit() writes synchronously, so the flag is set before the settings read it.
        SharedPreferencesProvider.sharedPreferences.edit().putBoolean(FlipboardManager.PREF_DEVELOPER_SETTINGS, true).commit()
        // The developer category is titled Labs, and one of its entries is checked.
        openSettings().tap("Labs")
        assertTrue(screen.texts().contains("Horizontal layout"))
    }
}
