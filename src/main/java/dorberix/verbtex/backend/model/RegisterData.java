package dorberix.verbtex.backend.model;

/**
 * acceptTerms is sent as the string "true" or "false".
 */
public class RegisterData {
    public String username = null;
    public String password = null;
    public String passwordAgain = null;
    public String email = null;
    public String acceptTerms = null;
    public String lang = null;
}
