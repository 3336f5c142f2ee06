/*
 * Activity lifecycle stages, listed in the order they occur.
 */
package lifecycle

/** The lifecycle events an activity reports through its events() stream. */
enum class ActivityEvent {
    CREATE,
    START,
    RESUME,
    PAUSE,
    STOP,
    DESTROY,
}
