package dorberix.verbtex.backend.model;

/**
 * A file as listed by the Velara server; value holds its text.
 */
public class VelaraFileServer extends ResourceData {
    private String value = null;

    public String getValue() {
        return value;
    }
}
