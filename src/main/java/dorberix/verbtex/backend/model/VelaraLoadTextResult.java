/*
 * Result carrying one loaded server file, or null if none was set.
 */
package dorberix.verbtex.backend.model;

public class VelaraLoadTextResult extends StatusResult {
    public VelaraFileServer file = null;
}
