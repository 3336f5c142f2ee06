/*
 * Read by refreshAccount to rebuild the main account; confirmedEmail is false when absent.
 */
package flipboard.model;

/** The server's answer describing the signed-in user. */
public class UserInfo {
    public String username;
    public String name;
    public String imageUrl;
    public String email;
    public boolean confirmedEmail;
}
