/*
 * A generic wrapper: success flags the outcome, result holds the returned object typed by T, and
 * errorcode with errormessage explain a failure.
 */
package flipboard.model;

/** The server's answer to an action: whether it succeeded, and the object it returns, if any. */
public class FlapObjectResult<T> {
    public boolean success;
    public T result;
    /** Why it failed: {@link #ERROR_RELOGIN} when the user must sign in to {@link #service} again. */
    public int errorcode;
    public String errormessage;
    public String service;
    public static final int ERROR_RELOGIN = 1100;
}
