package dorberix.verbtex.backend.model;

/**
 * The url is the zip's path below the remote document folder.
 */
public class GenerateZipResult extends StatusResult {
    public String url = null;
}
