package flipboard.model;

/** The server's answer to an action: whether it succeeded, and the object it returns, if any. */
public class FlapObjectResult<T> {
    public boolean success;
    public T result;
}
