package dorberix.verbnox.pdf;

import java.util.List;

import dorberix.verbtex.backend.model.BibData;
import dorberix.verbtex.backend.model.TextData;

/**
 * Files of the project that \input, \include and \bibliography can name.
 */
public class ProjectInfo {
    public List<TextData> texFiles;
    public List<BibData> bibFiles;
}
