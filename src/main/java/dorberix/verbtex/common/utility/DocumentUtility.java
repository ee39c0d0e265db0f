/*
 * Splits document paths into folder, file name and extension using string positions, and shortens
 * a document's name relative to a local project's folder.
 */
package dorberix.verbtex.common.utility;

import java.io.File;

import dorberix.verbtex.domain.Document;
import dorberix.verbtex.domain.ProjectBase;
import dorberix.verbtex.domain.local.LocalProject;

public class DocumentUtility {
    public static String getDocumentNameShort(Document document, ProjectBase project) {
        if (project instanceof LocalProject) {
            try {
                // Cut off everything up to, including, the project
                String fullPath = new File(document.getName()).getAbsolutePath();
                String projectPath = ((LocalProject) project).getPath().getAbsolutePath();
                // Skips the project path and one separator: project /a/p and name /a/p/s/x.tex
                // give s/x.tex. A name shorter than the project path makes substring throw, and
                // the catch then returns only the last name element.
                return fullPath.substring(projectPath.length() + 1);
            } catch (Exception e) {
                return new File(document.getName()).getName();
            }
        } else {
            return document.getName();
        }
    }

    public static String getFileName(String fullPath) {
        if (fullPath.contains(Constant.CHARACTER_SEPARATOR)) {
            return fullPath.substring(fullPath.lastIndexOf(Constant.CHARACTER_SEPARATOR) + 1);
        } else {
            return fullPath;
        }
    }

    public static String getPath(String fullPath) {
        if (fullPath.contains(Constant.CHARACTER_SEPARATOR)) {
            // Without a slash the folder is empty; a/b/c.tex gives a/b.
            return fullPath.substring(0, fullPath.lastIndexOf(Constant.CHARACTER_SEPARATOR));
        } else {
            return "";
        }
    }

    public static String getExtension(String fullPath) {
        if (fullPath == null) {
            return fullPath;
        }

        int dotPos = fullPath.lastIndexOf('.');
        // The dot may be neither first nor last: doc.tex gives .tex, but .bib and doc. give an
        // empty string, while null passes through unchanged.
        if (0 < dotPos && dotPos < fullPath.length() - 1) {
            return fullPath.substring(dotPos);
        }
        return "";
    }
}
