/*
 * Request body for PDF generation: TeX texts, bibliography entries and bibliography files, with
 * the two type fields defaulting to 1.
 */
package dorberix.verbtex.backend.model;

import java.util.ArrayList;
import java.util.List;

public class GeneratePdfData {

    public int type = 1;
    public int bibType = 1;
    public List<TextData> tex = new ArrayList<>();
    public List<BibData> bib = new ArrayList<>();
    public List<BibData> bibFiles = new ArrayList<>();
}
