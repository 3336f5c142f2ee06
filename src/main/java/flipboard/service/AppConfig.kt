/*
 * Builds the app's configuration from shared preferences and offers a shortcut to the central
 * manager. Every read through ConfigService2.config, config() or appConfig() builds a new
 * AppConfig, so a changed preference shows at the next read. Only the notes flag, which defaults
 * to true, and the default cover URL come from preferences; the rest keep their defaults.
 */
package flipboard.service

/** The app's configuration: features switched on by the server and the defaults it hands out. */
class AppConfig(
    /** Status items are shown as notes (the Compose status view) rather than as classic status items. */
    @JvmField val enableVenetiaNotes: Boolean,
    /** The cover image of a magazine that has no image of its own. */
    @JvmField val defaultMagazineImageURLString: String,
    /** The grouped push notification settings: the server hands out none here. */
    @JvmField val pushNotificationSettingsGrouped: Any? = null,
    @JvmField val privacyPolicyURLString: String = "https://about.flipboard.com/privacy-policy/",
    /** Magazine editors may pin an item to the top of their magazine. */
    @JvmField val enableVenetiaMagazineAdvancement: Boolean = true,
)

/** Hands out the app's configuration. */
object ConfigService2 {
    const val PREF_VENETIA_NOTES = "pref_key_enable_venetia_notes"

    /**
     * With no stored base URL, DEFAULT_BASE_URL is used. The path is appended with no separator,
     * so the base URL has to end with a slash.
     */
    val config: AppConfig
        get() = AppConfig(
            enableVenetiaNotes = SharedPreferencesProvider.sharedPreferences.getBoolean(PREF_VENETIA_NOTES, true),
            defaultMagazineImageURLString = SharedPreferencesProvider.sharedPreferences
                .getString(FlapClient.PREF_BASE_URL, FlapClient.DEFAULT_BASE_URL) + "static/default_magazine_cover.png",
        )

    fun config(): AppConfig = config
}

/** The app's configuration. */
fun appConfig(): AppConfig = ConfigService2.config

/** The app's central object under the name some screens use: the same one as FlipboardManager.instance. */
object AppManager {
    /**
     * This is a getter, so every read goes to FlipboardManager.instance at that moment.
     */
    val instance: FlipboardManager
        get() = FlipboardManager.instance
}
