/*
 * Base result that holds only a status string, null until the response sets it.
 */
package dorberix.verbtex.backend.model;

public class VelaraStatusResult {
    public String status = null;
}
