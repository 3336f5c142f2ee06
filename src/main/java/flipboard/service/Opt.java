/*
 * Holds one value that may be null, so that RxJava streams, which reject null, can carry it.
 */
package flipboard.service;

/** A value that may be absent, for streams that cannot carry null. */
public final class Opt<T> {
    private final T value;

    public Opt(T value) {
        this.value = value;
    }

    public T value() {
        return value;
    }
}
