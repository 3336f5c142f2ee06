/*
 * Reports success and the unread count, which is 0 when absent.
 */
package flipboard.model.flapresponse;

/** The server's answer to the unread notifications request. */
public class UnreadNotificationsResponse {
    public boolean success;
    public int unreadCount;
}
