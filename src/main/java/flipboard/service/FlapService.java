/*
 * Only holds the ResultCallback interface; the private constructor stops anyone from creating an
 * instance.
 */
package flipboard.service;

/** Callbacks of the server calls that answer once. */
public final class FlapService {
    private FlapService() {
    }

    /** Told the server's answer, or its error message (null when the server gave none). */
    public interface ResultCallback<T> {
        void onSuccess(T result);

        void onFailure(String errorMessage);
    }
}
