package dorberix.verbtex.domain;

import java.io.File;

/**
 * A local file to upload and the server-side folder it goes to ("" is the project root).
 */
public class UploadFileInformation {
    public File file;
    public String path;
}
