/*
 * Plain holder of four public, mutable token-related fields with no behavior.
 */
package dorberix.verbtex.service.box;

public class CustomAuthData {
    public String access_token;
    public Integer expires_in;
    public String refresh_token;
    public String token_type;
}
