package dorberix.verbtex.common.exception;

import dorberix.verbtex.common.utility.Constant;

/**
 * Failure of an application action. Carries a server/client status code; without one the status
 * is Constant.STATUS_NOK.
 */
public class ApplicationException extends Exception {

    private final String status;

    public ApplicationException(String message) {
        this(message, Constant.STATUS_NOK);
    }

    public ApplicationException(String message, String status) {
        super(message);
        this.status = status;
    }

    public String getStatus() {
        return status;
    }
}
