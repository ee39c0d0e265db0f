package dorberix.verbtex.backend.model;

/**
 * The file and line of a compile problem, kept on its outline row.
 */
public class GenerateErrorItemUi {
    private final String file;
    private final int lineNumber;

    public GenerateErrorItemUi(String file, int lineNumber) {
        this.file = file;
        this.lineNumber = lineNumber;
    }

    public String getFile() {
        return file;
    }

    public int getLineNumber() {
        return lineNumber;
    }
}
