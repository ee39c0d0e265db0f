/*
 * Builds BibtexEntry objects from lexer tokens in one forward pass over a shared cursor. parse
 * skips every top-level token that is not ENTRY_TYPE. For an entry, it uses match to take the '{'
 * and the reference key, then reads name = value fields until the closing '}'. Each value is
 * copied into a list of ParseItemBib items without the delimiters around it. match skips SPACE
 * tokens and throws an unchecked RuntimeException on a wrong token or at the end of input, while
 * an unexpected token between fields throws ParseException.
 */
package dorberix.verbnox.bib.parser;

import java.util.ArrayList;
import java.util.List;

import dorberix.verbnox.bib.lexer.TokenBib;
import dorberix.verbnox.bib.lexer.TokenTypeBib;
import dorberix.verbnox.parser.ParseException;

public class BibtexParser {

    private List<TokenBib> tokens;
    /**
     * Index into tokens shared by parse and match; match leaves it just past the token it
     * accepted.
     */
    private int currentPosition;

    public BibtexParser(List<TokenBib> tokens) {
        this.tokens = tokens;
        this.currentPosition = 0;
    }

    public List<BibtexEntry> parse() throws ParseException {
        List<BibtexEntry> entries = new ArrayList<BibtexEntry>();
        while (currentPosition < tokens.size()) {
            TokenBib token = tokens.get(currentPosition);
            if (token.getType() == TokenTypeBib.SPACE) {
                currentPosition++;
                continue;
            }
            if (token.getType() == TokenTypeBib.ENTRY_TYPE) {
                String entryType = token.getValue();
                currentPosition++;
                match(TokenTypeBib.L_CURLY);
                // The reference is the STRING token that match steps past, so spaces may come
                // before it.
                match(TokenTypeBib.STRING);
                // match has already stepped past the key, so the key is the token just behind the
                // cursor.
                TokenBib referenceToken = tokens.get(currentPosition - 1);
                BibtexEntry entry = new BibtexEntry(entryType, referenceToken.getValue());
                entries.add(entry);
                List<BibtexField> fields = new ArrayList<>();
                while (currentPosition < tokens.size()) {
                    TokenBib nextToken = tokens.get(currentPosition);
                    // Commas and spaces between fields are both skipped, so a missing or trailing
                    // comma is accepted.
                    if (nextToken.getType() == TokenTypeBib.COMMA || nextToken.getType() == TokenTypeBib.SPACE) {
                        currentPosition++;
                        continue;
                    }
                    if (nextToken.getType() == TokenTypeBib.STRING) {
                        String fieldName = nextToken.getValue();
                        List<ParseItemBib> items = new ArrayList<>();
                        currentPosition++;
                        match(TokenTypeBib.EQUALS);
                        while (currentPosition < tokens.size() && tokens.get(currentPosition).getType() == TokenTypeBib.SPACE) {
                            currentPosition++;
                        }
                        TokenBib valueToken = tokens.get(currentPosition);
                        // Braced value: inner braces only change depth and are not copied, so "{A
                        // {B} C}" gives STRING A, SPACE, STRING B, SPACE, STRING C. The loop stops
                        // on the closing '}', and the increment at the end of the field loop steps
                        // over it.
                        if (valueToken.getType() == TokenTypeBib.L_CURLY) {
                            currentPosition++;
                            int depth = 1;
                            while (currentPosition < tokens.size()) {
                                TokenBib curToken =  tokens.get(currentPosition);
                                if (curToken.getType() == TokenTypeBib.L_CURLY) {
                                    depth++;
                                } else if (curToken.getType() == TokenTypeBib.R_CURLY) {
                                    depth--;
                                    if (depth == 0) {
                                        break;
                                    }
                                } else {
                                    items.add(new ParseItemBib(curToken.getType(), curToken.getValue()));
                                }
                                currentPosition++;
                                continue;
                            }
                        } else if (valueToken.getType() == TokenTypeBib.QUOTE) {
                            // Quoted value: every token up to the next QUOTE is copied, braces
                            // included, and the cursor is left on that closing quote.
                            currentPosition++;
                            while (currentPosition < tokens.size()) {
                                TokenBib curToken = tokens.get(currentPosition);
                                if (curToken.getType() == TokenTypeBib.QUOTE) {
                                    break;
                                } else {
                                    items.add(new ParseItemBib(curToken.getType(), curToken.getValue()));
                                }
                                currentPosition++;
                            }
                        } else if (valueToken.getType() == TokenTypeBib.STRING) {
                            // A bare value such as a number is one STRING token. Any other token
                            // here, as in "year=,", leaves the field with no items and is stepped
                            // over below.
                            items.add(new ParseItemBib(valueToken.getType(), valueToken.getValue()));
                        }
                        BibtexField field = new BibtexField(fieldName, items);
                        entry.fields.add(field);
                    } else if (nextToken.getType() == TokenTypeBib.R_CURLY) {
                        // The cursor stays on the closing '}', and the increment at the end of the
                        // outer loop moves past it. If the tokens run out first, the loop simply
                        // ends and the entry keeps the fields read so far.
                        break;
                    } else {
                        throw new ParseException("Unexpected token " + nextToken.getType());
                    }
                    currentPosition++;
                }
            } else {
                // Text between entries is dropped one token at a time.
                currentPosition++;
                continue;
            }
            currentPosition++;
        }
        return entries;
    }

    private void match(TokenTypeBib expectedType) {
        while (currentPosition < tokens.size() && tokens.get(currentPosition).getType() == TokenTypeBib.SPACE) {
            currentPosition++;
        }
        if (currentPosition < tokens.size()) {
            TokenBib tkn = tokens.get(currentPosition);
            if (tkn.getType() == TokenTypeBib.SPACE) {
                throw new RuntimeException("Expected " + expectedType + " token.");
            }
            if (tkn.getType() == expectedType) {
                currentPosition++;
            } else {
                throw new RuntimeException("Expected " + expectedType + " token.");
            }
        }
        else{
            throw new RuntimeException("Reached end. Expected " + expectedType + " token.");
        }
    }

}
