/*
 * An enum with a single value. valueOf with any other id throws IllegalArgumentException.
 */
package services

/** Services an item or account can come from; `name` is the id the server uses. */
enum class ServiceType {
    flipboard,
}
