package dorberix.verbtex.common.utility;

import java.io.File;

import dorberix.verbtex.domain.DocumentType;
import dorberix.verbtex.domain.ProjectBase;

/**
 * File access of the local projects.
 */
public interface IFilesystem {

    /** The text of the file as UTF-8, or null if it cannot be read. */
    String getText(String path);

    /** Writes the text as UTF-8, replacing the file content. */
    boolean saveText(String path, String text);

    /** True if the folder or one of its subfolders holds a file of the type. */
    boolean isFileTypeAvailable(File dir, DocumentType type);

    /** A local project of the folder that holds the given document. */
    ProjectBase getLocalProject(File projectDir, File documentFile);

    /** The text of a file that is not valid UTF-8, decoded as Latin-1, or null if it cannot be read. */
    String readFileAsUtf8(File file);

    /** Makes sure the folder rootFolder/projectName exists; a new one gets the main document. */
    boolean prepareProjectFolder(File rootFolder, String projectName);

    /** Deletes the file or the folder with all its content. */
    boolean tryDeleteDirectory(File file);
}
