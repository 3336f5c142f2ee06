package flipboard.model;

/** The server's answer to lengthening a short URL. */
public class LengthenURLResponse {
}
