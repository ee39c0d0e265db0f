package dorberix.verbtex.backend.model.local;

import dorberix.verbtex.domain.ProjectBase;

/**
 * A new document named name in the folder subfolder of the project.
 */
public class CreateDocumentLocalData {
    public ProjectBase project = null;
    public String name = null;
    public String subfolder = null;
}
