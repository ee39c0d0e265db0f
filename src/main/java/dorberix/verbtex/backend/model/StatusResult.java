package dorberix.verbtex.backend.model;

/**
 * Answer of a server action. The status holds a code from Constant (e.g. STATUS_OK) and stays
 * null when the server sent none.
 */
public class StatusResult {
    public String status = null;
}
