/*
 * Answer type for calls that report only success, such as removeItemFromMagazine.
 */
package flipboard.model.flapresponse;

/** The plainest answer of the server: whether the request succeeded. */
public class FlipboardBaseResponse {
    public boolean success;
}
