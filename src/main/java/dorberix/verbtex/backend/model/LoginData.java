/*
 * Login request with username, password and lang, all null until set.
 */
package dorberix.verbtex.backend.model;

public class LoginData {
    public String username = null;
    public String password = null;
    public String lang = null;
}
