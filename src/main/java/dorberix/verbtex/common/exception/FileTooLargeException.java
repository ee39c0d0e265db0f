package dorberix.verbtex.common.exception;

/**
 * A file exceeds the upload size limit. The message is the name of that file.
 */
public class FileTooLargeException extends RuntimeException {

    public FileTooLargeException(String fileName) {
        super(fileName);
    }
}
