package dorberix.verbtex.backend.model;

/**
 * The document id as a string.
 */
public class TexTextData {
    public String document = null;
}
