/*
 * Callback that takes a result value together with an exception.
 */
package dorberix.verbtex.backend;

public interface IAsyncCallback<T> {
    void onResult(T result, Exception exception);
}
