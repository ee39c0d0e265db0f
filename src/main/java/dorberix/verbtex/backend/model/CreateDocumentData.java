package dorberix.verbtex.backend.model;

/**
 * The name joins the folder and the file name, e.g. "tex/main.tex".
 */
public class CreateDocumentData {
    public String name = null;
    public String lang = null;
}
