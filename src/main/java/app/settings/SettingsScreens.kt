/*
 * Builds the settings sub-screens as preference fragments created in code. SettingsSubScreen picks
 * the SharedPreferences file, creates an empty screen, and lets each subclass fill it through
 * build and the entry, check and list helpers before installing it. Values persist under each
 * preference's key. Some screens instead hold non-persistent checkboxes that act as a single
 * choice, or fill themselves later from a stream. The companion summary properties read stored
 * values directly, so their labels can be read without creating a fragment.
 */
package app.settings

import android.content.Context
import android.os.Bundle
import androidx.preference.CheckBoxPreference
import androidx.preference.EditTextPreference
import androidx.preference.ListPreference
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceScreen
import androidx.preference.SwitchPreferenceCompat
import app.core.DayNightModeManager
import flipboard.service.ConfigService2
import flipboard.service.EditionService
import flipboard.service.FlapClient
import flipboard.service.FlipboardManager
import flipboard.service.SharedPreferencesProvider
import flipboard.toolbox.usage.UsageEvent
import res.R
import rx.CoreActionState

/**
 * A settings sub-screen, opened by an entry of [SettingsFragment]: its entries are stored in
 * "flipboard_settings", or in the app's main preferences where [mainFile] says so.
 */
abstract class SettingsSubScreen(private val title: Int, private val mainFile: Boolean = false) : PreferenceFragmentCompat() {
    override fun onCreatePreferences(bundle: Bundle?, key: String?) {
        // mainFile picks the app's default preferences file name, the package name plus
        // "_preferences"; otherwise the name is "flipboard_settings". The name is set before any
        // preference is created, so all of them bind to that file.
        preferenceManager.sharedPreferencesName = if (mainFile) requireContext().packageName + "_preferences" else "flipboard_settings"
        val screen = preferenceManager.createPreferenceScreen(requireContext())
        screen.setTitle(title)
        // Subclasses add their preferences here, before the screen is installed on the next line.
        build(requireContext(), screen)
        preferenceScreen = screen
    }

    abstract fun build(context: Context, screen: PreferenceScreen)

    /**
     * Entries without onClick have no listener. With one, the click runs it and is consumed by
     * returning true.
     */
    protected fun PreferenceScreen.entry(title: CharSequence, summary: CharSequence? = null, onClick: (() -> Unit)? = null) =
            addPreference(Preference(context).apply {
                this.title = title
                this.summary = summary
                isIconSpaceReserved = false
                onClick?.let { setOnPreferenceClickListener { _ -> it(); true } }
            })

    /**
     * A switch stored as a Boolean under key; it is off unless default says otherwise.
     */
    protected fun PreferenceScreen.check(key: String, title: CharSequence, default: Boolean = false) =
            addPreference(SwitchPreferenceCompat(context).apply {
                this.key = key
                this.title = title
                // The default takes effect only while nothing is stored yet under key.
                setDefaultValue(default)
                isIconSpaceReserved = false
            })

    /**
     * names and values pair up by position. The first value is the default, so an empty values
     * list throws at first().
     */
    protected fun PreferenceScreen.list(key: String, title: CharSequence, names: List<CharSequence>, values: List<String>) =
            addPreference(ListPreference(context).apply {
                this.key = key
                this.title = title
                entries = names.toTypedArray()
                entryValues = values.toTypedArray()
                setDefaultValue(values.first())
                // The summary shows the name paired with the stored value.
                summaryProvider = ListPreference.SimpleSummaryProvider.getInstance()
                isIconSpaceReserved = false
            })
}

/** The signed-in user's account. */
class AccountFragment : SettingsSubScreen(R.string.account) {
    override fun build(context: Context, screen: PreferenceScreen) {
        val user = FlipboardManager.instance.currentUser
        // Shows the uid when logged in and the signed-out label otherwise; the entry is not
        // clickable.
        screen.entry(if (user.isLoggedIn) user.uid else context.getString(R.string.account_signed_out))
    }
}

/** The push notifications the user gets. */
class PushNotificationsFragment : SettingsSubScreen(R.string.push_notifications) {
    override fun build(context: Context, screen: PreferenceScreen) {
        // Push notifications default to on.
        screen.check("pref_key_push_notifications", context.getString(R.string.push_notifications), true)
    }
}

/** The services the user's account is connected to. */
class ConnectedAccountsFragment : SettingsSubScreen(R.string.connected_accounts) {
    override fun build(context: Context, screen: PreferenceScreen) {
        // Shows the linked account's username, or the signed-out label when there is no such
        // account.
        val account = FlipboardManager.instance.currentUser.getAccount("flipboard")
        screen.entry("Flipboard", account?.username ?: context.getString(R.string.account_signed_out))
    }
}

/** One stored choice: its key and its values with their labels' string ids; the first value is the default. */
class ListChoice(val key: String, val values: List<String>, val labels: List<Int>) {
    /** The label of the stored value. */
    val summary: Int
        get() = labels[values.indexOf(SharedPreferencesProvider.getAppPreferences().getString(key, values[0])).coerceAtLeast(0)]
}

/** A sub-screen that offers one [ListChoice]. */
abstract class ListChoiceScreen(private val title: Int, private val choice: ListChoice) : SettingsSubScreen(title) {
    override fun build(context: Context, screen: PreferenceScreen) {
        // The label ids are resolved to strings here. choice.summary maps a stored value back to
        // its label id; an unknown value gives indexOf -1, which coerceAtLeast turns into 0, the
        // first label.
        screen.list(choice.key, context.getString(title), choice.labels.map(context::getString), choice.values)
    }
}

/** Classic or modern layout ("pref_key_ngl_toggle"). */
class DisplayModeFragment : ListChoiceScreen(R.string.display_mode, CHOICE) {
    companion object {
        /**
         * A missing key reads as "classic", the first value, so the classic label shows.
         */
        private val CHOICE = ListChoice("pref_key_ngl_toggle", listOf("classic", "modern"),
                listOf(R.string.display_mode_classic, R.string.display_mode_modern))
        /**
         * The label id for the stored mode, read from the app preferences without an instance.
         */
        val summary: Int
            get() = CHOICE.summary
    }
}

/** Day, night or the system's mode, applied at once through [DayNightModeManager]. */
class DisplayThemeFragment : SettingsSubScreen(R.string.theme) {
    override fun build(context: Context, screen: PreferenceScreen) {
        // One checkbox per DayNightMode, in enum order. They are not persisted; each one's state
        // comes from getNightMode every time the screen is built.
        DayNightModeManager.DayNightMode.values().forEach { mode ->
            screen.addPreference(CheckBoxPreference(context).apply {
                setTitle(mode.displayNameResId)
                isPersistent = false
                isChecked = mode == DayNightModeManager.getNightMode()
                isIconSpaceReserved = false
                setOnPreferenceClickListener {
                    // After the mode is applied, each box is rechecked by comparing its index with
                    // mode.ordinal. That works because the boxes are added in values() order and
                    // nothing else is on the screen.
                    DayNightModeManager.setNightMode(mode)
                    (0 until screen.preferenceCount).forEach { i -> (screen.getPreference(i) as CheckBoxPreference).isChecked = i == mode.ordinal }
                    true
                }
            })
        }
    }
}

/** Whether images load on mobile data ("mobile_data"). */
class DataUsageFragment : ListChoiceScreen(R.string.reduce_data_usage, CHOICE) {
    companion object {
        private val CHOICE = ListChoice("mobile_data", listOf("always", "wifi"), listOf(R.string.mobile_data_always, R.string.mobile_data_wifi))
        val summary: Int
            get() = CHOICE.summary
    }
}

/** The size and place of the content cache ("cache_size", "cache_location"). */
class ContentCacheFragment : SettingsSubScreen(R.string.content_cache) {
    override fun build(context: Context, screen: PreferenceScreen) {
        // Sizes are stored as strings of megabytes, and "100" is the default because it comes
        // first.
        screen.list("cache_size", context.getString(R.string.content_cache), listOf("100 MB", "250 MB", "500 MB"), listOf("100", "250", "500"))
        // Both lists carry the content cache title.
        screen.list("cache_location", context.getString(R.string.content_cache),
                listOf(context.getString(R.string.cache_internal), context.getString(R.string.cache_external)), listOf("internal", "external"))
    }

    companion object {
        val summary: CharSequence
            get() {
                val prefs = SharedPreferencesProvider.getAppPreferences()
                val context = SharedPreferencesProvider.context
                // Any value other than "external", including a missing one, counts as internal.
                val place = if (prefs.getString("cache_location", "internal") == "external") R.string.cache_external else R.string.cache_internal
                // The stored size is parsed to an Int for the format; for example, "250" and
                // "external" give a summary with 250 and the external label. A non-numeric stored
                // size throws NumberFormatException.
                return context.getString(R.string.cache_size_summary, prefs.getString("cache_size", "100")!!.toInt(), context.getString(place))
            }
    }
}

/** The editions of the content guide; picking one makes it the user's. */
class ContentGuideFragment : SettingsSubScreen(R.string.content_guide) {
    override fun build(context: Context, screen: PreferenceScreen) {
        // The editions are added only once the content guide stream reports Success. take(1) ends
        // the subscription after that, and an error is ignored, which leaves the screen empty.
        EditionService.contentGuideObservable.filter { it is CoreActionState.Success }.take(1)
                .observeOn(io.reactivex.rxjava3.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe({ showEditions(context, screen) }, {})
    }

    private fun showEditions(context: Context, screen: PreferenceScreen) {
        EditionService.editions.forEach { edition ->
            screen.addPreference(CheckBoxPreference(context).apply {
                title = edition.displayName
                isPersistent = false
                // The current edition starts checked. None is checked when there is no current
                // edition.
                isChecked = edition.id == EditionService.currentEdition?.id
                isIconSpaceReserved = false
                setOnPreferenceClickListener {
                    // After the edition is set, a box stays checked only if it is the clicked
                    // preference, so exactly one remains checked.
                    EditionService.setCurrentEdition(edition)
                    (0 until screen.preferenceCount).forEach { i -> (screen.getPreference(i) as CheckBoxPreference).isChecked = screen.getPreference(i) == this }
                    true
                }
            })
        }
    }
}

/** Developer tools: the server the app talks to, and the switch that hides the developer settings. */
class ToolsFragment : SettingsSubScreen(R.string.developers, mainFile = true) {
    override fun build(context: Context, screen: PreferenceScreen) {
        screen.addPreference(EditTextPreference(context).apply {
            // Stored under FlapClient's base URL key in the main preferences file, since mainFile
            // is true here.
            key = FlapClient.PREF_BASE_URL
            title = "Server"
            summaryProvider = EditTextPreference.SimpleSummaryProvider.getInstance()
            isIconSpaceReserved = false
        })
        screen.check(FlipboardManager.PREF_DEVELOPER_SETTINGS, context.getString(R.string.developer_settings))
    }
}

/** Education and hints: whether consent is asked for. */
class EduHintsFragment : SettingsSubScreen(R.string.developers, mainFile = true) {
    override fun build(context: Context, screen: PreferenceScreen) {
        screen.check(flipboard.consent.ConsentHelper.PREF_CONSENT_REQUIRED, context.getString(R.string.personalization_and_privacy))
    }
}

/** Ads: the ad service is not part of this build (flipboard.service.AdManager), so there is nothing to set. */
class AdsFragment : SettingsSubScreen(R.string.developers) {
    override fun build(context: Context, screen: PreferenceScreen) {
        // A static text entry; nothing is stored.
        screen.entry("Ads", "No ad service in this build")
    }
}

/** Labs: the layouts being tried out. */
class LabsFragment : SettingsSubScreen(R.string.developers, mainFile = true) {
    override fun build(context: Context, screen: PreferenceScreen) {
        // Both layout switches default to off.
        screen.check(FlipboardManager.PREF_HORIZONTAL_LAYOUT, "Horizontal layout")
        screen.check(FlipboardManager.PREF_DISCO_MOD_GRID, "Discovery grid")
    }
}

/** Experiments: features the server switches on. */
class ExperimentsFragment : SettingsSubScreen(R.string.developers, mainFile = true) {
    override fun build(context: Context, screen: PreferenceScreen) {
        // Status notes default to on.
        screen.check(ConfigService2.PREF_VENETIA_NOTES, "Status notes", true)
    }
}

/** The usage events logged so far, latest first. */
class DebugLogsFragment : SettingsSubScreen(R.string.developers) {
    override fun build(context: Context, screen: PreferenceScreen) {
        // asReversed gives a reversed view, not a copy. The list is read once when the screen is
        // built, so events submitted later show up only on the next visit.
        UsageEvent.submitted().asReversed().forEach { screen.entry(it.toString()) }
    }
}
