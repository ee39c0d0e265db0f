package dorberix.verbnox.lexer;

/**
 * Token kinds of the Lexer. EOF is made up by the Parser at the end of the tokens, and BLOCK is
 * only the type of a parse item that holds a braced group.
 */
public enum TokenType {
    TEXT,
    COMMAND,
    L_CURLY,
    R_CURLY,
    L_BRACKET,
    R_BRACKET,
    SPACE,
    MATH,
    SUPER_SCRIPT,
    SUB_SCRIPT,
    PIPE,
    COMMENT,
    EOF,
    BLOCK
}
