/*
 * One file sent to the server as an id paired with its text.
 */
package dorberix.verbtex.backend.model;

public class VelaraFile {
    public String id = null;
    public String text = null;
}
