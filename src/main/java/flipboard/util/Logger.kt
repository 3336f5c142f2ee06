/*
 * Named debug loggers, created once per name through a synchronized registry. Each is enabled by
 * default only when Android's loggable check passes for the shared tag at debug level.
 */
package flipboard.util

/**
 * A named debug log. Its messages are written under [tag] (with the name added, except for [main])
 * only while it is enabled: by default when logcat is set to debug for the tag
 * (adb shell setprop log.tag.flipboard DEBUG).
 */
class Logger internal constructor(val name: String) {
    /**
     * Read once when the logger is built, so a later logcat property change does not reach an
     * existing logger; the flag can still be set by hand.
     */
    var isEnabled: Boolean = android.util.Log.isLoggable(tag, android.util.Log.DEBUG)

    override fun toString(): String = "Logger($name)"

    companion object {
        const val tag = "flipboard"

        val main: Logger = Log.getLogger("main")

        val MAIN: Logger get() = main
    }
}

/** The app's named loggers, one per name. */
object Log {
    private val loggers = HashMap<String, Logger>()

    @Synchronized
    fun getLogger(name: String): Logger = loggers.getOrPut(name) { Logger(name) }
}

object LogUtil {
    /** The logger for general debug output. */
    val debug: Logger = Log.getLogger("debug")

    fun tag(): String = Logger.tag
}
