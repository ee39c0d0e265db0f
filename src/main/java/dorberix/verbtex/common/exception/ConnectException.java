package dorberix.verbtex.common.exception;

/**
 * The server could not be reached or answered in an unusable way. The message is shown to the user.
 */
public class ConnectException extends Exception {

    public ConnectException(String message) {
        super(message);
    }

    public ConnectException(String message, Throwable cause) {
        super(message, cause);
    }
}
