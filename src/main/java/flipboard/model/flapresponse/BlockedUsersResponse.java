/*
 * The outcome and user list of the blocked-users call. users has no default, so a missing list
 * reads as null.
 */
package flipboard.model.flapresponse;

import java.util.List;

/** The users that the user blocked on a service (GET v1/social/blocks). */
public class BlockedUsersResponse {
    public boolean success;
    public List<BlockedUser> users;

    public static class BlockedUser {
        public String serviceUserid;
        public String name;
        public String username;
    }
}
