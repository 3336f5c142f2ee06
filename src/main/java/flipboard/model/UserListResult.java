/*
 * Wraps a list of user infos that stays empty until an answer fills it.
 */
package flipboard.model;

import java.util.ArrayList;
import java.util.List;

/** The server's list of users. */
public class UserListResult {
    public List<UserInfo> items = new ArrayList<>();
}
