/*
 * Holds a service's id and display name from the app config.
 */
package flipboard.model;

/** The app config's entry for one service (flipboard, twitter, ...), found by its id. */
public class ConfigService {
    public String id;
    public String displayName;
}
