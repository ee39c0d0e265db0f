/*
 * Holds either a value or an exception. Each constructor sets one of them and leaves the other
 * null.
 */
package dorberix.verbtex.backend;

public class Result<T> {
    private final T result;
    private final Exception exception;

    public Result(T result) {
        this.result = result;
        this.exception = null;
    }

    public Result(Exception exception) {
        this.result = null;
        this.exception = exception;
    }

    /**
     * This is null when the Result was built from an exception.
     */
    public T getResult() {
        return result;
    }

    public Exception getException() {
        return exception;
    }
}
