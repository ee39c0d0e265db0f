/*
 * Holds one lexed BibTeX token: its kind from TokenTypeBib and its text, both fixed when
 * constructed.
 */
package dorberix.verbnox.bib.lexer;

public class TokenBib {
    private final TokenTypeBib type;
    private final String value;

    public TokenBib(TokenTypeBib type, String value) {
        this.type = type;
        this.value = value;
    }

    public TokenTypeBib getType() {
        return type;
    }

    public String getValue() {
        return value;
    }
}
