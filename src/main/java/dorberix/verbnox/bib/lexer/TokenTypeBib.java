/*
 * Kinds of BibTeX tokens carried by TokenBib and ParseItemBib.
 */
package dorberix.verbnox.bib.lexer;

public enum TokenTypeBib {
    STRING,
    SPACE,
    L_CURLY,
    R_CURLY,
    QUOTE,
    EQUALS,
    COMMA,
    ENTRY_TYPE
}
