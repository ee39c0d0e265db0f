/*
 * Rebuilds a local project's document list from disk. It clears the project, adds its documents,
 * and then adds its resources while skipping PDFs named after the project. Finally it loads the
 * text of every editable document and records whether that text is valid UTF-8.
 */
package dorberix.verbtex.backend.task.local;

import java.io.File;
import java.util.Collection;

import dorberix.verbtex.common.exception.ApplicationException;
import dorberix.verbtex.common.logger.ILogger;
import dorberix.verbtex.common.logger.LogManager;
import dorberix.verbtex.common.utility.Constant;
import dorberix.verbtex.common.utility.Filesystem;
import dorberix.verbtex.common.utility.VelaraUtility;
import dorberix.verbtex.domain.Document;
import dorberix.verbtex.domain.local.LocalProject;

public class LocalProjectManager {
    private static final ILogger logger = LogManager.getLogger();

    private final Filesystem filesystem;

    public LocalProjectManager(Filesystem filesystem) {
        this.filesystem = filesystem;
    }

    public void fillProject(LocalProject project) throws ApplicationException {
        // Clearing first means repeated calls reflect the current disk state instead of adding
        // duplicates.
        project.clear();

        File localProjectFile = project.getPath();
        Collection<Document> documents = this.filesystem.getDocuments(localProjectFile);
        Collection<Document> resources = this.filesystem.getResources(localProjectFile);

        for (Document document : documents) {
            project.addDocument(document);
        }

        for (Document resource : resources) {
            File f = new File(resource.getName());

            // For example, in project `thesis`, `thesis.pdf` and `thesis_final.pdf` are skipped,
            // while `chart.pdf` is added.
            if ((f.getName().startsWith(project.getName() + "_") &&
                    f.getName().endsWith(Constant.SUFFIX_PDF)) ||
                    f.getName().equals(project.getName() + Constant.SUFFIX_PDF)) {
                continue;
            }

            project.addDocument(resource);
        }

        for (Document document : project.getDocuments()) {
            if (VelaraUtility.isDocumentEditable(document.getName())) {
                String text = this.filesystem.getText(document.getName());
                if (text != null) {
                    document.setText(text);
                    document.setValidUtf8(this.filesystem.isValidUTF8(new File(document.getName())));
                } else {
                    // Thrown on the first unreadable editable document, leaving the project only
                    // partly loaded.
                    throw new ApplicationException("[doAsync] Could not load text.");
                }
            }
        }
    }
}
