package dorberix.verbtex.backend.model;

/**
 * A text file as sent to the server: id and text from VelaraFile plus the timestamp the text was
 * loaded with.
 */
public class TextData extends VelaraFile {
    public long timestamp = 0L;
}
