/*
 * Login answer, carrying only the inherited status string.
 */
package dorberix.verbtex.backend.model;

public class LoginResult extends StatusResult {
}
