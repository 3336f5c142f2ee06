/*
 * Builds the app's main settings screen in code and keeps several of its summaries up to date.
 * onCreatePreferences points the preference manager at the "flipboard_settings" file and adds
 * groups in a fixed order: account, privacy, display, muting and blocking, content, about, and
 * developer tools when developer settings are enabled. Which rows each group gets depends on login
 * state, restricted mode, remote config and consent state at the moment the screen is built. A row
 * opens a nested settings fragment by class name, starts an activity through an Intent, or runs
 * one of the private click handlers near the end of the class. One change listener is registered
 * on two preference stores from onCreate until onDestroy, and it refreshes the summaries of keyed
 * rows when the values they describe change.
 */
package app.settings

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle

import androidx.preference.Preference
import androidx.preference.PreferenceCategory
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceScreen

import flipboard.activities.AboutActivity
import flipboard.activities.AccountLoginActivity
import flipboard.activities.LaunchActivity
import flipboard.activities.ManageBlockedUsersActivity
import flipboard.activities.MuteActivity
import flipboard.activities.UpdateAccountActivity
import flipboard.activities.FlipboardActivity
import flipboard.consent.ConsentHelper
import flipboard.model.ConfigContentGuide
import flipboard.preference.CheckBoxPreferenceWithContextualHelp
import flipboard.preference.FLPreferenceCategory
import flipboard.preference.PreferenceWithContextualHelp
import flipboard.service.FlipboardManager
import flipboard.service.SharedPreferencesProvider
import flipboard.service.ConfigService2
import flipboard.service.EditionService
import flipboard.toolbox.usage.UsageEvent

import dialog.AlertDialogBuilder

import functions.Consumer

import res.R

import rx.CoreActionState
import rx.ErrorConsumer

import rxutil.ViewUtils
import util.LifecycleBinder

import app.core.DayNightModeManager
import app.core.AccountHelper
import app.core.RateAppHelper
import app.core.ExternalLinkHelper
import app.core.setTitleRes

/**
 * Rows are added only while onCreatePreferences runs, so which rows are visible follows login,
 * restricted mode and config only when the screen is built again. Summaries are the part that
 * changes while the screen is shown.
 */
class SettingsFragment : PreferenceFragmentCompat() {

    /**
     * Kept in a field so that register and unregister receive the same instance. SharedPreferences
     * holds its listeners weakly, so a lambda created inline at registration could be collected
     * and stop firing. Each change is forwarded, together with this fragment, to
     * onSharedPreferenceChanged.
     */
    private val preferenceListener = SharedPreferences.OnSharedPreferenceChangeListener { sharedPreferences, key -> onSharedPreferenceChanged(this, sharedPreferences, key) }

    override fun onCreatePreferences(bundle: Bundle?, rootKey: String?) {
        // Must be set before createPreferenceScreen and before any row is attached. Persistent
        // rows such as the "fullscreen" checkbox then read and store their values in this named
        // file instead of the default one.
        preferenceManager.sharedPreferencesName = "flipboard_settings"
        val context = requireContext()
        // The screen is filled first and assigned to preferenceScreen only at the end, so it is
        // displayed with every group already in place.
        val preferencesScreen = preferenceManager.createPreferenceScreen(context)

        // The call order is the on-screen order of the groups. addDeveloperPreferences adds
        // nothing, not even a header, when developer settings are off.
        addAccountPreferences(context, preferencesScreen)
        addPrivacyPreferences(context, preferencesScreen)
        addDisplayPreferences(context, preferencesScreen)
        addMutingPreferences(context, preferencesScreen)
        addContentPreferences(context, preferencesScreen)
        addAboutPreferences(context, preferencesScreen)
        addDeveloperPreferences(context, preferencesScreen)
        preferenceScreen = preferencesScreen
    }

    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)
        // Registered in onCreate rather than onResume. Changes made while a nested settings screen
        // pushed from here is on top therefore still reach the rows on this screen. Both stores
        // share the one listener.
        SharedPreferencesProvider.userPreferences.registerOnSharedPreferenceChangeListener(preferenceListener)
        SharedPreferencesProvider.appPreferences.registerOnSharedPreferenceChangeListener(preferenceListener)
    }

    override fun onDestroy() {
        // Mirrors onCreate. The same listener instance is removed from both stores, so neither
        // store keeps calling into a destroyed fragment.
        SharedPreferencesProvider.userPreferences.unregisterOnSharedPreferenceChangeListener(preferenceListener)
        SharedPreferencesProvider.appPreferences.unregisterOnSharedPreferenceChangeListener(preferenceListener)
        super.onDestroy()
    }

    /**
     * Fills a first group with no header. A logged-out user outside restricted mode gets connect,
     * create account and reset data rows. A logged-in user gets an Account row that opens
     * AccountFragment and a Manage editions row that starts UpdateAccountActivity.
     */
    private fun addAccountPreferences(context: Context, screen: PreferenceScreen) {
        val customCategory = FLPreferenceCategory(context).apply {
            setHideHeader(true)
            setIconSpaceReserved(false)
        }
        screen.addPreference(customCategory)

        val flipboardManager = FlipboardManager.instance
        // For a logged-out user in restricted mode, nothing is added, so this category stays empty.
        if (!flipboardManager.currentUser.isLoggedIn) {
            if (!flipboardManager.isRestrictedMode()) {
                val connectFlipboardAccount = Preference(context).apply {
                    setTitle(R.string.connect_flipboard_account)
                    setSummary(R.string.each_edition_has_unique_content)
                    // Connect goes through onLoginClicked, which calls launchLogin(false). The
                    // create row below goes through onSignUpClicked, which calls
                    // launchLogin(true).
                    setOnPreferenceClickListener { it -> onLoginClicked(this@SettingsFragment, it) }
                    setIconSpaceReserved(false)
                }
                customCategory.addPreference(connectFlipboardAccount)

                val createFlipboardAccount = Preference(context).apply {
                    setTitle(R.string.create_flipboard_account)
                    setSummary(R.string.enjoy_most_out_flipboard_editions)
                    setOnPreferenceClickListener { it -> onSignUpClicked(this@SettingsFragment, it) }
                    setIconSpaceReserved(false)
                }
                customCategory.addPreference(createFlipboardAccount)

                val resetData = Preference(context).apply {
                    setTitle(R.string.reset_data)
                    // The reset dialog is built on the context captured here, the same context the
                    // screen was created with.
                    setOnPreferenceClickListener { it -> onResetDataClicked(context, this@SettingsFragment, it) }
                    setIconSpaceReserved(false)
                }
                customCategory.addPreference(resetData)
            }
        } else {
            val account = Preference(context).apply {
                setTitle(R.string.account)
                setFragment(AccountFragment::class.java.name)
                setIconSpaceReserved(false)
            }
            customCategory.addPreference(account)

            val manageEditions = Preference(context).apply {
                setTitle(R.string.manage_editions)
                setIntent(Intent(context, UpdateAccountActivity::class.java))
                setIconSpaceReserved(false)
            }
            customCategory.addPreference(manageEditions)
        }
    }

    private fun addPrivacyPreferences(context: Context, screen: PreferenceScreen) {
        val customCategory = FLPreferenceCategory(context).apply {
            setHideHeader(true)
            setIconSpaceReserved(false)
        }
        screen.addPreference(customCategory)

        // Both null checks must pass: the remote config must offer grouped push settings and the
        // current user must have push settings. If either is null the row is left out. The
        // connected accounts row after it is always added.
        if (ConfigService2.config.pushNotificationSettingsGrouped != null && FlipboardManager.instance.currentUser.pushNotificationSettings != null) {
            val pushNotifications = PreferenceWithContextualHelp(context, "537").apply {
                setTitle(R.string.push_notifications)
                setFragment(PushNotificationsFragment::class.java.name)
                setIconSpaceReserved(false)
            }
            customCategory.addPreference(pushNotifications)
        }

        val connectedAccounts = Preference(context).apply {
            setTitle(R.string.connected_accounts)
            setFragment(ConnectedAccountsFragment::class.java.name)
            setIconSpaceReserved(false)
        }
        customCategory.addPreference(connectedAccounts)

        // Shown when consent is required or privacy settings are available. The title follows
        // consent: if consent is not required but privacy is available, the row reads as privacy
        // settings. If consent is required, it reads as personalization and privacy.
        if (ConsentHelper.isConsentRequired() || ConsentHelper.isPrivacyAvailable()) {
            val personalizationAndPrivacy = Preference(context).apply {
                setTitle(if (ConsentHelper.isConsentRequired()) R.string.personalization_and_privacy else R.string.privacy_settings)
                setOnPreferenceClickListener { onConsentClicked(this@SettingsFragment, it) }
                setIconSpaceReserved(false)
            }
            customCategory.addPreference(personalizationAndPrivacy)
        }
    }

    /**
     * Display group. The display mode row is left out in restricted mode or when the display mode
     * is locked. Theme and fullscreen are always added.
     */
    private fun addDisplayPreferences(context: Context, screen: PreferenceScreen) {
        val display = PreferenceCategory(context).apply {
            setTitle(R.string.display)
            setIconSpaceReserved(false)
        }
        screen.addPreference(display)

        val flipboardManager = FlipboardManager.instance
        if (!flipboardManager.isRestrictedMode() && !flipboardManager.isDisplayModeLocked()) {
            val displayMode = Preference(context).apply {
                // The key lets onSharedPreferenceChanged find this row again. setPersistent(false)
                // keeps the row from storing a value of its own under that key, because it only
                // shows a summary and opens DisplayModeFragment.
                setKey("pref_key_display_mode")
                setPersistent(false)
                setTitle(R.string.display_mode)
                setSummary(DisplayModeFragment.summary)
                setFragment(DisplayModeFragment::class.java.name)
                setIconSpaceReserved(false)
            }
            display.addPreference(displayMode)
        }

        val displayTheme = Preference(context).apply {
            setKey("pref_key_display_theme")
            setPersistent(false)
            setTitle(R.string.theme)
            // The summary is a string resource id taken from the current night mode. It is
            // recomputed when "pref_key_day_night_mode" changes.
            setSummary(DayNightModeManager.getNightMode().displayNameResId)
            setFragment(DisplayThemeFragment::class.java.name)
            setIconSpaceReserved(false)
        }
        display.addPreference(displayTheme)

        // A checkbox persisted under "fullscreen" in the settings file, false until the user first
        // toggles it. The preference framework flips and stores the checked state before it calls
        // the click listener, so the new value is already saved when onFullscreenClicked runs.
        val fullscreen = CheckBoxPreferenceWithContextualHelp(context, "549").apply {
            setKey("fullscreen")
            setTitle(R.string.fullscreen)
            setDefaultValue(false)
            setOnPreferenceClickListener { it -> onFullscreenClicked(this@SettingsFragment, it) }
            setIconSpaceReserved(false)
        }
        display.addPreference(fullscreen)
    }

    /**
     * Muting and blocking group. Muted authors and blocked users are always added, content
     * discovery only under the condition below, and the content guide row last.
     */
    private fun addMutingPreferences(context: Context, screen: PreferenceScreen) {
        val mutingCategory = PreferenceCategory(context).apply {
            setTitle(R.string.muting_blocking)
            setIconSpaceReserved(false)
        }
        screen.addPreference(mutingCategory)

        val mutedAuthorsPreference = Preference(context).apply {
            setTitle(R.string.muted_authors)
            // The summary is computed once from the current mute count. After that it changes only
            // when MuteActivity returns, through onMuteActivityResult.
            setSummary(mutedAuthorsSummary(this@SettingsFragment))
            // The row passes itself into the handler so that the result callback can rewrite this
            // row's summary.
            setOnPreferenceClickListener { onMutedAuthorsClicked(this@SettingsFragment, context, this, it) }
            setIconSpaceReserved(false)
        }
        mutingCategory.addPreference(mutedAuthorsPreference)

        val blockedUsers = Preference(context).apply {
            setTitle(R.string.blocked_users)
            setIntent(Intent(context, ManageBlockedUsersActivity::class.java))
            setIconSpaceReserved(false)
        }
        mutingCategory.addPreference(blockedUsers)

        // Needs a FlipboardActivity host, because onFlipboardSettingsClicked casts the activity to
        // that type, and it also needs a logged-in account.
        if (activity is FlipboardActivity && AccountHelper.isLoggedIn()) {
            val contentDiscoveryPreference = Preference(context).apply {
                setTitle(R.string.content_discovery)
                setOnPreferenceClickListener { it -> onFlipboardSettingsClicked(this@SettingsFragment, it) }
                setIconSpaceReserved(false)
            }
            mutingCategory.addPreference(contentDiscoveryPreference)
        }

        // No summary is set in this method. Text appears only when contentGuideObservable emits
        // and ContentGuideCallback writes it.
        val contentGuidePreference = PreferenceWithContextualHelp(context, "394").apply {
            setTitle(R.string.content_guide)
            setFragment(ContentGuideFragment::class.java.name)
        }
        // Each emission rewrites the summary on the main thread, until this screen is destroyed.
        // The text comes from EditionService.currentEdition, not from the emitted state.
        ViewUtils.observeOnMain(LifecycleBinder.bind(EditionService.contentGuideObservable, this))
                .doOnNext(ContentGuideCallback(contentGuidePreference, this))
                .subscribe(ErrorConsumer())
        contentGuidePreference.setIconSpaceReserved(false)
        mutingCategory.addPreference(contentGuidePreference)
    }

    /**
     * Content group. Both rows are keyed and non-persistent, and their summaries are recomputed
     * from the listener.
     */
    private fun addContentPreferences(context: Context, screen: PreferenceScreen) {
        val contentDiscoveryCategory = PreferenceCategory(context).apply {
            setTitle(R.string.content)
            setIconSpaceReserved(false)
        }
        screen.addPreference(contentDiscoveryCategory)

        // Found by its key and refreshed with DataUsageFragment.summary whenever "mobile_data"
        // changes.
        val reduceDataUsagePreference = Preference(context).apply {
            setKey("pref_key_reduce_data_usage")
            setPersistent(false)
            setTitle(R.string.reduce_data_usage)
            setSummary(DataUsageFragment.summary)
            setFragment(DataUsageFragment::class.java.name)
            setIconSpaceReserved(false)
        }
        contentDiscoveryCategory.addPreference(reduceDataUsagePreference)

        // Refreshed with ContentCacheFragment.summary when either "cache_size" or "cache_location"
        // changes.
        val contentCachePreference = PreferenceWithContextualHelp(context, "550").apply {
            setKey("pref_key_content_cache")
            setPersistent(false)
            setTitle(R.string.content_cache)
            setSummary(ContentCacheFragment.summary)
            setFragment(ContentCacheFragment::class.java.name)
            setIconSpaceReserved(false)
        }
        contentDiscoveryCategory.addPreference(contentCachePreference)
    }

    /**
     * About group: rate app, legal and privacy policy, in that order.
     */
    private fun addAboutPreferences(context: Context, screen: PreferenceScreen) {
        val aboutCategory = PreferenceCategory(context).apply {
            setTitle(R.string.about)
            setIconSpaceReserved(false)
        }
        screen.addPreference(aboutCategory)

        val rateAppPreference = Preference(context).apply {
            setTitle(R.string.rate_app)
            setOnPreferenceClickListener { it -> onRateAppClicked(this@SettingsFragment, it) }
            setIconSpaceReserved(false)
        }
        aboutCategory.addPreference(rateAppPreference)

        val legalPreference = Preference(context).apply {
            setTitle(R.string.legal)
            // The summary is the localized version label, a space, the version name, a comma and
            // space, then the version code. It is built once, when the screen is built.
            setSummary("${getString(R.string.version_param)} ${FlipboardManager.instance.getVersionName()}, ${FlipboardManager.instance.getVersionCode()}")
            setIntent(Intent(context, AboutActivity::class.java))
            setIconSpaceReserved(false)
        }
        aboutCategory.addPreference(legalPreference)

        val privacyPolicyPreference = Preference(context).apply {
            setTitle(R.string.privacy_policy)
            // Opens the privacy policy address held in remote config. It does not start an
            // activity through an Intent.
            setOnPreferenceClickListener { it -> onPrivacyPolicyClicked(context, this@SettingsFragment, it) }
            setIconSpaceReserved(false)
        }
        aboutCategory.addPreference(privacyPolicyPreference)
    }

    /**
     * Returns before adding the category when developer settings are off. Otherwise the rows
     * appear in this order: Tools, Edu & Hints, Ads, Labs, Experiments, Debug Logs. Their titles
     * are literal text, not string resources.
     */
    private fun addDeveloperPreferences(context: Context, screen: PreferenceScreen) {
        val manager = FlipboardManager.instance
        if (!manager.isDeveloperSettingsEnabled()) {
            return
        }
        val developerCategory = PreferenceCategory(context).apply {
            setTitle(R.string.developers)
            setIconSpaceReserved(false)
        }
        screen.addPreference(developerCategory)

        if (manager.isDeveloperSettingsEnabled()) {
            val toolsPreference = Preference(context).apply {
                setTitle("Tools")
                setFragment(ToolsFragment::class.java.name)
                setIconSpaceReserved(false)
            }
            developerCategory.addPreference(toolsPreference)

            val eduHintsPreference = Preference(context).apply {
                setTitle("Edu & Hints")
                setFragment(EduHintsFragment::class.java.name)
                setIconSpaceReserved(false)
            }
            developerCategory.addPreference(eduHintsPreference)
        }

        val adsPreference = Preference(context).apply {
            setTitle("Ads")
            setFragment(AdsFragment::class.java.name)
            setIconSpaceReserved(false)
        }
        developerCategory.addPreference(adsPreference)

        if (manager.isDeveloperSettingsEnabled()) {
            val labsPreference = Preference(context).apply {
                setTitle("Labs")
                setFragment(LabsFragment::class.java.name)
                setIconSpaceReserved(false)
            }
            developerCategory.addPreference(labsPreference)

            val experimentsPreference = Preference(context).apply {
                setTitle("Experiments")
                setFragment(ExperimentsFragment::class.java.name)
                setIconSpaceReserved(false)
            }
            developerCategory.addPreference(experimentsPreference)

            val debugLogsPreference = Preference(context).apply {
                setTitle("Debug Logs")
                setFragment(DebugLogsFragment::class.java.name)
                setIconSpaceReserved(false)
            }
            developerCategory.addPreference(debugLogsPreference)
        }
    }

    /**
     * Runs for each emission subscribed in addMutingPreferences. It ignores the emitted state and
     * asks the fragment for a fresh summary. It holds the row and the fragment for as long as the
     * subscription lives.
     */
    private class ContentGuideCallback(
        private val help: PreferenceWithContextualHelp,
        private val fragment: SettingsFragment
    ) : Consumer<CoreActionState<ConfigContentGuide>> {
        override fun accept(it: CoreActionState<ConfigContentGuide>) {
            help.setSummary(fragment.buildContentGuideSummary(fragment))
        }
    }

    companion object

    /**
     * Uses the current edition's display name, or the settings_content_guide_none string when
     * there is no current edition. For example, a null currentEdition gives the "none" text.
     */
    private fun buildContentGuideSummary(fragment: SettingsFragment): String =
            EditionService.currentEdition?.displayName ?: fragment.getString(R.string.settings_content_guide_none)

    /**
     * Casts the host to FlipboardActivity, which addMutingPreferences checked when it added the
     * row. Returns false, so the click is not reported as handled and the framework continues its
     * normal handling, which for this row finds no fragment or intent to open.
     */
    private fun onFlipboardSettingsClicked(fragment: SettingsFragment, preference: Preference): Boolean {
        AccountHelper.showSettings(fragment.activity as FlipboardActivity, "settings")
        return false
    }

    /**
     * Starts MuteActivity for a result through the host's launchForResult. If the host is not a
     * FlipboardActivity, nothing starts, but the click is still reported as handled.
     */
    private fun onMutedAuthorsClicked(
        fragment: SettingsFragment,
        context: Context,
        mutedAuthorsPreference: Preference,
        preference: Preference
    ): Boolean {
        val activity = fragment.activity
        if (activity is FlipboardActivity) {
            // The lambda keeps the row and the fragment until the result arrives, then forwards
            // the request code, result code and data unchanged.
            activity.launchForResult(Intent(context, MuteActivity::class.java), 1338) { requestCode, resultCode, data ->
                onMuteActivityResult(mutedAuthorsPreference, fragment, requestCode, resultCode, data)
            }
        }
        return true
    }

    /**
     * Maps the count to text. 0 gives the none string and 1 the singular format. Any other value,
     * for example 7, gives the plural format filled with 7.
     */
    private fun mutedAuthorsSummary(fragment: SettingsFragment): String {
        val muteCount = FlipboardManager.instance.currentUser.account.state.muteCount
        return when (muteCount) {
            0 -> fragment.getString(R.string.settings_muted_authors_none)
            1 -> fragment.getString(R.string.settings_muted_authors_singular_format, 1)
            else -> fragment.getString(R.string.settings_muted_authors_plural_format, muteCount)
        }
    }

    /**
     * Reads none of the codes or the data. Any return from MuteActivity, a cancel included,
     * recomputes the summary from the account's current mute count.
     */
    private fun onMuteActivityResult(
        mutedAuthorsPreference: Preference,
        fragment: SettingsFragment,
        requestCode: Int,
        resultCode: Int,
        data: Intent?
    ) {
        mutedAuthorsPreference.setSummary(mutedAuthorsSummary(fragment))
    }

    /**
     * Logs an enter event for the reset alert, then shows a confirmation dialog. When the dialog
     * is dismissed, an exit event of the same type is logged with success 1 or 0.
     */
    private fun onResetDataClicked(context: Context, fragment: SettingsFragment, it: Preference?): Boolean {
        val enter = UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.alert)
        enter.set(UsageEvent.CommonEventData.type, UsageEvent.EventDataType.reset_data_and_settings)
        enter.submit(true)

        // Shared by the positive button lambda and the dismiss listener. Leaving the dialog
        // through cancel, or in any way other than the positive button, keeps it false, and the
        // exit event then reports success 0.
        var positiveButtonTapped = false

        AlertDialogBuilder(context).apply {
            setTitleRes(R.string.reset_data_and_settings_title)
            setMessageRes(R.string.reset_data_and_settings_message)
            setPositiveButton(R.string.reset_data_and_settings_positive) { _: DialogInterface, _: Int ->
                positiveButtonTapped = true
                // Passes the fragment's current activity, which is null if the fragment has
                // already been detached.
                FlipboardManager.instance.resetDataAndSettings(fragment.activity)
            }
            setNegativeButton(R.string.cancel, null)
            // Reports on dismissal whether the reset was confirmed
            setDismissListener { _: DialogInterface ->
                UsageEvent.create(UsageEvent.EventAction.exit, UsageEvent.EventCategory.alert).apply {
                    set(UsageEvent.CommonEventData.type, UsageEvent.EventDataType.reset_data_and_settings)
                    set(UsageEvent.CommonEventData.success, if (positiveButtonTapped) 1 else 0)
                    submit(true)
                }
            }
        }.showDialog()
        return true
    }

    /**
     * Shows consent only when the host is a FlipboardActivity. The click is reported as handled
     * either way.
     */
    private fun onConsentClicked(fragment: SettingsFragment, it: Preference?): Boolean {
        val activity = fragment.activity
        if (activity is FlipboardActivity) {
            ConsentHelper.showConsent(activity)
        }
        return true
    }

    /**
     * Asks the host to update its fullscreen mode after the checkbox has already stored its new
     * value. With any other host type nothing happens.
     */
    private fun onFullscreenClicked(fragment: SettingsFragment, it: Preference?): Boolean {
        val activity = fragment.activity
        if (activity is FlipboardActivity) {
            activity.updateFullscreenMode()
        }
        return true
    }

    /**
     * Opens the URL from remote config, titled with the privacy policy string and tagged with the
     * "settings" source.
     */
    private fun onPrivacyPolicyClicked(context: Context, fragment: SettingsFragment, preference: Preference): Boolean {
        ExternalLinkHelper.open(
            context,
            fragment.getString(R.string.privacy_policy),
            ConfigService2.config.privacyPolicyURLString,
            "settings"
        )
        return true
    }

    private fun onRateAppClicked(fragment: SettingsFragment, it: Preference): Boolean {
        // activity?.let skips the rating flow when the fragment is not attached to an activity.
        fragment.activity?.let { RateAppHelper.rate(it) }
        return true
    }

    /**
     * Starts AccountLoginActivity with the "settings" source. login is true when it comes from the
     * create account row and false when it comes from the connect row. Nothing starts unless the
     * host is a FlipboardActivity.
     */
    private fun launchLogin(login: Boolean) {
        val activity = activity
        if (activity is FlipboardActivity) {
            AccountLoginActivity.start(
                activity,
                "settings",
                null,
                login,
                false,
                false,
                false,
                false,
                requestCode = 1337
            ) { result ->
                val context = context
                // The context is read inside the callback because the fragment may have detached
                // while login ran. A null context or an unsuccessful result skips the restart.
                if (context != null && result.isSuccessful()) {
                    val intent = LaunchActivity.createIntent(context, "settings")
                    // NEW_TASK together with CLEAR_TASK finishes every activity in the task, this
                    // screen included, before LaunchActivity starts as the task's only activity.
                    intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                    startActivity(intent)
                }
            }
        }
    }

    private fun onLoginClicked(fragment: SettingsFragment, it: Preference?): Boolean {
        fragment.launchLogin(false)
        return true
    }

    private fun onSignUpClicked(fragment: SettingsFragment, it: Preference?): Boolean {
        fragment.launchLogin(true)
        return true
    }

    /**
     * Matches on the key alone, so a matching key changed in either store refreshes the row.
     * Unknown keys do nothing, and so does a null key, which the platform can send after a store
     * is cleared. Each lookup tolerates a missing row: in restricted mode no display mode row
     * exists, so findPreference returns null and the update is skipped.
     */
    private fun onSharedPreferenceChanged(fragment: SettingsFragment, sharedPreferences: SharedPreferences, key: String?) {
        key?.let {
            when (key) {
                "mobile_data" -> {
                    val reduceDataUsagePreference = fragment.findPreference<Preference>("pref_key_reduce_data_usage")
                    reduceDataUsagePreference?.setSummary(DataUsageFragment.summary)
                }
                "pref_key_ngl_toggle" -> {
                    val displayModePreference = fragment.findPreference<Preference>("pref_key_display_mode")
                    displayModePreference?.setSummary(DisplayModeFragment.summary)
                }
                "pref_key_day_night_mode" -> {
                    val displayThemeFragmentPreference = fragment.findPreference<Preference>("pref_key_display_theme")
                    displayThemeFragmentPreference?.setSummary(DayNightModeManager.getNightMode().displayNameResId)
                }
                "cache_size",
                "cache_location" -> {
                    val contentCacheFragmentPreference = fragment.findPreference<Preference>("pref_key_content_cache")
                    contentCacheFragmentPreference?.setSummary(ContentCacheFragment.summary)
                }
            }
        }
    }
}
