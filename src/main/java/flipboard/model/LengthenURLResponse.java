/*
 * Carries a lengthened URL in result, or errormessage when none came back.
 */
package flipboard.model;

/** The server's answer to lengthening a short URL: the long URL, or why it has none. */
public class LengthenURLResponse extends flipboard.model.flapresponse.FlipboardBaseResponse {
    public String result;
    public String errormessage;
}
