/*
 * Stores a token kind and its text in public final fields, read directly without getters.
 */
package dorberix.verbnox.bib.parser;

import dorberix.verbnox.bib.lexer.TokenTypeBib;

/**
 * One token of a field value.
 */
public class ParseItemBib {
    public final TokenTypeBib type;
    public final String value;

    public ParseItemBib(TokenTypeBib type, String value) {
        this.type = type;
        this.value = value;
    }
}
