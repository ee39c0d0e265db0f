/*
 * Answer of the PollScaData request, carrying only the inherited status.
 */
package dorberix.verbtex.backend.model;

public class PollScaResult extends StatusResult {
}
