package dorberix.verbnox;

/**
 * Place of a message in the project: file id and 1-based line. Sent as JSON to the editor, so the
 * field names are part of that format.
 */
public class MetaInfo {
    public String file;
    public int line;
}
