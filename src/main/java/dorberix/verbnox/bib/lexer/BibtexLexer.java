/*
 * Turns raw BibTeX text into a flat token list in one left-to-right pass, and BibtexParser relies
 * on the order of that list. Characters that are not delimiters collect in a buffer, which is
 * flushed as one STRING token whenever a delimiter, whitespace or the end of input is reached. An
 * '@' met outside any braces hands control to parseEntryType, which reads the entry name and moves
 * the shared cursor itself. For "@book{k, t={A B}}" the tokens are ENTRY_TYPE book, L_CURLY,
 * STRING k, COMMA, SPACE, STRING t, EQUALS, L_CURLY, STRING A, SPACE, STRING B, R_CURLY, R_CURLY.
 */
package dorberix.verbnox.bib.lexer;

import java.util.ArrayList;
import java.util.List;

/**
 * Splits BibTeX source into single-character punctuation tokens, whitespace tokens and runs of
 * other characters. No escapes are tracked here; brace depth is tracked only so that '@' inside
 * an entry stays part of the text.
 */
public class BibtexLexer {
    private String input;
    /**
     * Shared cursor: tokenize and parseEntryType both advance it, so each character is consumed
     * once.
     */
    private int currentPosition;

    public BibtexLexer(String input) {
        this.input = input;
        this.currentPosition = 0;
    }

    public List<TokenBib> tokenize() {
        List<TokenBib> tokens = new ArrayList<>();
        StringBuilder content = new StringBuilder();
        // Counts '{' minus '}' seen so far; a stray '}' can push it below zero, and the <= 0 test
        // in the '@' branch still treats that as top level.
        int braceDepth = 0;
        while (currentPosition < input.length()) {
            char currentChar = input.charAt(currentPosition);
            if (Character.isWhitespace(currentChar)) {
                if (content.length() > 0) {
                    tokens.add(new TokenBib(TokenTypeBib.STRING, content.toString()));
                    content = new StringBuilder();
                }
                // Every whitespace character, tabs and newlines included, becomes its own SPACE
                // token with value " ", so "a  b" gives STRING, SPACE, SPACE, STRING.
                tokens.add(new TokenBib(TokenTypeBib.SPACE, " "));
                currentPosition++;
            } else if (currentChar == '{') {
                if (content.length() > 0) {
                    tokens.add(new TokenBib(TokenTypeBib.STRING, content.toString()));
                    content = new StringBuilder();
                }
                tokens.add(new TokenBib(TokenTypeBib.L_CURLY, "{"));
                braceDepth++;
                currentPosition++;
            } else if (currentChar == '}') {
                if (content.length() > 0) {
                    tokens.add(new TokenBib(TokenTypeBib.STRING, content.toString()));
                    content = new StringBuilder();
                }
                tokens.add(new TokenBib(TokenTypeBib.R_CURLY, "}"));
                braceDepth--;
                currentPosition++;
            } else if (currentChar == '\"') {
                if (content.length() > 0) {
                    tokens.add(new TokenBib(TokenTypeBib.STRING, content.toString()));
                    content = new StringBuilder();
                }
                tokens.add(new TokenBib(TokenTypeBib.QUOTE, "\""));
                currentPosition++;
            } else if (currentChar == '=') {
                if (content.length() > 0) {
                    tokens.add(new TokenBib(TokenTypeBib.STRING, content.toString()));
                    content = new StringBuilder();
                }
                tokens.add(new TokenBib(TokenTypeBib.EQUALS, "="));
                currentPosition++;
            } else if (currentChar == ',') {
                if (content.length() > 0) {
                    tokens.add(new TokenBib(TokenTypeBib.STRING, content.toString()));
                    content = new StringBuilder();
                }
                tokens.add(new TokenBib(TokenTypeBib.COMMA, ","));
                currentPosition++;
            } else if (currentChar == '@' && braceDepth <= 0) {
                if (content.length() > 0) {
                    tokens.add(new TokenBib(TokenTypeBib.STRING, content.toString()));
                    content = new StringBuilder();
                }
                // No increment here: parseEntryType moves the cursor past '@' and the name,
                // stopping before the whitespace or '{' so the loop emits that next.
                String entryType = this.parseEntryType();
                tokens.add(new TokenBib(TokenTypeBib.ENTRY_TYPE, entryType));
            } else {
                content.append(currentChar);
                currentPosition++;
            }
        }
        // Text running up to the end of input would otherwise be lost.
        if (content.length() > 0) {
            tokens.add(new TokenBib(TokenTypeBib.STRING, content.toString()));
        }
        return tokens;
    }

    private String parseEntryType() {
        StringBuilder entryType = new StringBuilder();
        currentPosition++; // skip '@'
        while (currentPosition < input.length()) {
            char currentChar = input.charAt(currentPosition);
            if (Character.isWhitespace(currentChar) || currentChar == '{') {
                break;
            }
            entryType.append(currentChar);
            currentPosition++;
        }
        return entryType.toString();
    }

    private String parseIdentifier() {
        StringBuilder identifier = new StringBuilder();
        while (currentPosition < input.length()) {
            char currentChar = input.charAt(currentPosition);
            if (!Character.isLetterOrDigit(currentChar) && currentChar != '_' && currentChar != '.') {
                break;
            }
            identifier.append(currentChar);
            currentPosition++;
        }
        return identifier.toString();
    }

}
