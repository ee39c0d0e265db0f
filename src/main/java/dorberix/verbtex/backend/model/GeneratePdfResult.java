/*
 * Result of PDF generation: the PDF file name, its size, the log text and the per-file errors, on
 * top of the inherited status.
 */
package dorberix.verbtex.backend.model;

import java.util.ArrayList;
import java.util.List;

public class GeneratePdfResult extends StatusResult {

    public String file = null; // filename of pdf
    public long size = 0L;
    public String log = null;
    public List<GenerateError> errors = new ArrayList<>();
}
