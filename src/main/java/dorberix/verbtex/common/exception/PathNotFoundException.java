package dorberix.verbtex.common.exception;

/**
 * A path does not exist in the cloud storage. The message is that path.
 */
public class PathNotFoundException extends Exception {

    public PathNotFoundException(String path) {
        super(path);
    }
}
