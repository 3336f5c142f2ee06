/*
 * The companion's instance is built once with fixed form addresses, so every caller reads the same
 * two strings.
 */
package flipboard.service

/** The service's web pages: the forms for reporting copyright and trademark infringement. */
class ServiceConfig(val copyrightUrl: String, val trademarkUrl: String) {
    companion object {
        val instance = ServiceConfig(
            copyrightUrl = "https://about.flipboard.com/copyright-infringement-notification/",
            trademarkUrl = "https://about.flipboard.com/trademark-infringement-notification/",
        )
    }
}
