/*
 * Loaded text and its timestamp, alongside the inherited status.
 */
package dorberix.verbtex.backend.model;

public class TextResult extends StatusResult {
    public String text = null;
    public long timestamp = 0L;
}
