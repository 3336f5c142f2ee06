/*
 * Describes one of the user's accounts on a service: who the user is there, and the service's own
 * record holding the e-mail and whether it is confirmed. Every value is set once in the
 * constructors and read through public fields or getters. avatarUrl simply returns imageUrl.
 */
package flipboard.service;

/** One of the user's accounts with a service, such as "flipboard". */
public final class Account {
    /** The account as the service knows it: its e-mail and whether it was confirmed. */
    public static final class UserService {
        private final String email;
        private final boolean confirmedEmail;
        public final String description;

        public UserService(String email, boolean confirmedEmail, String description) {
            this.email = email;
            this.confirmedEmail = confirmedEmail;
            this.description = description;
        }

        public String getEmail() {
            return email;
        }

        public boolean getConfirmedEmail() {
            return confirmedEmail;
        }
    }

    public final String service;
    public final String username;
    public final String name;
    public final String imageUrl;
    private final UserService userService;

    /**
     * Any value may be null. CurrentUser first stores an account with only the service set, then
     * refreshAccount replaces it with a complete one.
     */
    public Account(String service, String username, String name, String imageUrl, UserService userService) {
        this.service = service;
        this.username = username;
        this.name = name;
        this.imageUrl = imageUrl;
        this.userService = userService;
    }

    public UserService getUserService() {
        return userService;
    }

    public String avatarUrl() {
        return imageUrl;
    }
}
