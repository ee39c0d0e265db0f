/*
 * One uploaded resource: its id, name, text and a timestamp.
 */
package dorberix.verbtex.backend.model;

public class VelaraResourceData {
    public long id = 0L;
    public String name = null;
    public String text = null;
    public long timestamp = 0L;
}
