/*
 * Holds the user name and password as set in the constructor; both fields are final and are only
 * read through the getters.
 */
package dorberix.verbtex.service;

/**
 * User name and password for a git remote.
 */
public class GitCredentials {
    private final String username;
    private final String password;

    public GitCredentials(String username, String password) {
        this.username = username;
        this.password = password;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }
}
