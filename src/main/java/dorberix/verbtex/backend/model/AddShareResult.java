/*
 * Answer to a share request, carrying only the inherited status.
 */
package dorberix.verbtex.backend.model;

public class AddShareResult extends StatusResult {
}
