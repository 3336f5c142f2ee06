/*
 * Loading and Error use Nothing as their type, so with out T they fit a CoreActionState of any
 * type. A when over the three cases needs no else.
 */
package rx

/** The state of something loaded from the server: loading, loaded with its value, or failed. */
sealed class CoreActionState<out T> {
    object Loading : CoreActionState<Nothing>()
    data class Success<T>(val value: T) : CoreActionState<T>()
    data class Error(val error: Throwable) : CoreActionState<Nothing>()
}
