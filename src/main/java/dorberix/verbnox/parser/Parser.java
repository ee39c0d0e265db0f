/*
 * Turns a token list from the TeX lexer into a list of ParseItems, with the contents of each curly
 * group stored inside that group's BLOCK item. After the main pass, parse makes two more passes
 * over the top-level items. \input and \include commands are replaced by the items of the named
 * project file, which a fresh Parser reads. \bibliography and \addbibresource commands load a .bib
 * file into PdfState.bibtex. All parsers share PdfState.parsedTexFiles, which is how include
 * cycles are caught, and they report through PdfState.messages.
 */
package dorberix.verbnox.parser;

import static dorberix.verbnox.lexer.TokenType.*;

import java.util.ArrayList;
import java.util.List;

import dorberix.verbnox.TexCommand;
import dorberix.verbnox.TexCommands;
import dorberix.verbnox.bib.lexer.BibtexLexer;
import dorberix.verbnox.bib.lexer.TokenBib;
import dorberix.verbnox.bib.parser.BibtexParser;
import dorberix.verbnox.lexer.Lexer;
import dorberix.verbnox.lexer.Token;
import dorberix.verbnox.lexer.TokenType;
import dorberix.verbnox.pdf.PdfState;
import dorberix.verbnox.pdf.ProjectInfo;
import dorberix.verbnox.utility.MetaInfo;
import dorberix.verbnox.utility.VerbnoxMessage;
import dorberix.verbtex.backend.model.BibData;
import dorberix.verbtex.backend.model.TextData;
import dorberix.verbtex.common.utility.StringUtility;

public class Parser {
    /**
     * Source file name, recorded in every item's MetaInfo and in the EOF error.
     */
    private final String file;
    /**
     * 1-based line counter, advanced only by comment tokens and by SPACE tokens that are a single
     * newline.
     */
    private int line = 1;
    /**
     * Index of the next token to read; currentToken is the one just before it, because nextToken
     * post-increments.
     */
    private int tokenIndex = 0;
    private List<Token> tokens = null;
    private Token currentToken = null;

    public Parser(String fileName) {
        file = fileName;
    }

    /**
     * Throws ParseException if a group is still open at EOF. A circular or missing include warns
     * and is left in place; the other includes and the bibliography are still read.
     */
    public List<ParseItem> parse(List<Token> _tokens, ProjectInfo projectInfo) throws ParseException {
        tokens = _tokens;
        // Loads the first token, since statement always works on currentToken.
        nextToken();
        List<ParseItem> parseItems = new ArrayList<>();

        // At top level EOF ends this loop, so statement only throws when EOF is reached inside a
        // group, where the expected type is R_CURLY.
        while (currentToken.type != EOF) {
            statement(parseItems, null, EOF);
        }

        // handle \input and \include
        for (int i = 0; i < parseItems.size(); i++) {
            ParseItem parseItem = parseItems.get(i);

            if (parseItem.type != COMMAND ) {
                continue;
            }

            if (!parseItem.value.equals("\\input") && !parseItem.value.equals("\\include")) {
                continue;
            }

            // The path named by the command at i, for example chapter1, which becomes chapter1.tex
            // below.
            String path = ParseItemUtility.getText(parseItems, i, true).text;

            if (!path.endsWith(".tex")) {
                // add .tex if not already there
                path += ".tex";
            }

            // check for a circular reference
            if (PdfState.parsedTexFiles.contains(path)) {
                warn("The .tex file was already processed. Circular reference found: " + path + ".", parseItem.metaInfo);
                continue;
            }

            // add the file to the list
            PdfState.parsedTexFiles.add(path);

            // Lookup by TextData id uses the trimmed name, which is also the nested parser's file
            // name for MetaInfo.
            String file = StringUtility.trimSlash(path);

            String texContent = null;

            for (TextData texFile : projectInfo.texFiles){
                if (texFile.id.equals(file)) {
                    texContent = texFile.text;
                    break;
                }
            }

            // if content is null => error. Could not find file.
            if (texContent == null) {
                warn("Could not find .tex file: " + file + ".", parseItem.metaInfo);
                continue;
            }

            info("Process: " + file + ".", parseItem.metaInfo);

            List<Token> tokens = new Lexer().tokenize(texContent);

            Parser tempParser = new Parser(file);
            // The nested parse runs its own include and bibliography passes against the same
            // parsedTexFiles set, so deeper includes arrive already expanded; a ParseException
            // there propagates out of this call.
            List<ParseItem> tempParseItems = tempParser.parse(tokens, projectInfo);

            // remove all items until the block
            while (parseItems.get(i).type != BLOCK) {
                parseItems.remove(i);
            }

            // remove the block
            parseItems.remove(i);

            // add the file's items
            parseItems.addAll(i, tempParseItems);
        }

        // handle \bibliography and \addbibresource
        for (int i = 0; i < parseItems.size(); i++) {
            ParseItem parseItem = parseItems.get(i);

            if (parseItem.type != COMMAND) {
                continue;
            }

            if (!parseItem.value.equals("\\bibliography") && !parseItem.value.equals("\\addbibresource")) {
                continue;
            }

            String path = ParseItemUtility.getText(parseItems, i, true).text;

            if (!path.endsWith(".bib")) {
                // add .bib if not already there
                path += ".bib";
            }

            String file = StringUtility.trimSlash(path);

            String bibContent = null;

            for (BibData bibFile : projectInfo.bibFiles){
                if (bibFile.id.equals(file)) {
                    bibContent = bibFile.text;
                    break;
                }
            }

            // if content is null => error. Could not find file.
            if (bibContent == null) {
                warn("Could not find .bib file: " + file + ".", parseItem.metaInfo);
                continue;
            }

            info("Process: " + file + ".", parseItem.metaInfo);

            List<TokenBib> tokens = new BibtexLexer(bibContent).tokenize();
            // Each .bib file that is found replaces PdfState.bibtex, so with several such commands
            // the last one read is kept; unlike includes, these command items stay in the list.
            PdfState.bibtex = new BibtexParser(tokens).parse();
        }

        return parseItems;
    }

    /**
     * Result of isNextStar: whether a '*' follows the current command, and how many tokens, the
     * skipped spaces plus the star, must be jumped to pass it.
     */
    private static class StarInfo {
        public boolean isStar;
        public int argCount;

        public StarInfo(boolean isStar, int argCount) {
            this.argCount = argCount;
            this.isStar = isStar;
        }
    }

    /**
     * Past the end of the list this creates a new EOF token with a null value, so repeated calls
     * at the end keep yielding EOF.
     */
    private void nextToken() {
        if (tokenIndex < tokens.size()) {
            currentToken = tokens.get(tokenIndex++);
        } else {
            currentToken = new Token(EOF, null, 0, 0);
        }
    }

    /**
     * Peeks from tokenIndex without moving it, skipping SPACE tokens. For a command followed by
     * SPACE and '*' it counts 2 and returns true; any other first non-space token, or the end of
     * the list, returns false and 0, so no spaces are consumed.
     */
    private StarInfo isNextStar() {
        int index = tokenIndex;
        int argCount = 0;
        while (index < tokens.size()) {
            argCount++;
            Token star = tokens.get(index);
            if (star.type == SPACE) {
                index++;
                continue;
            }
            if (star.type == TEXT && star.value.equals("*")) {
                return new StarInfo(true, argCount);
            }
            return new StarInfo(false, 0);
        }
        return new StarInfo(false, 0);
    }

    /**
     * Entered with currentToken on '{'; fills the BLOCK's reqArgs until the matching '}', since
     * nested groups consume their own braces, then steps past it.
     */
    private void reqArg(List<ParseItem> parseItems, ParseItem parseItem) throws ParseException {
        nextToken();
        while (currentToken.type != R_CURLY) {
            statement(parseItems, parseItem, R_CURLY);
        }
        // skip }
        nextToken();
    }

    /**
     * Parses one construct at currentToken and adds its item to parseItem.reqArgs inside a group,
     * or to the top-level list otherwise; type only feeds the EOF error, and unlisted tokens such
     * as a stray top-level '}' are dropped.
     */
    private void statement(List<ParseItem> parseItems, ParseItem parseItem, TokenType type) throws ParseException {
        if (currentToken.type == EOF) {
            throw new ParseException("Unexpected end of document. Expected: " + type + ".", MetaInfo.create(file, line));
        } else if (currentToken.type == COMMAND) {
            String name = currentToken.value;

            StarInfo starInfo = isNextStar();
            boolean starred = false;
            if (starInfo.isStar) {
                // Together with nextToken below, this skips the spaces and the star, so the next
                // token read is the one after '*'.
                tokenIndex += starInfo.argCount;
                starred = true;
            }

            ParseItem newParseItem = new ParseItem(COMMAND, name, MetaInfo.create(file, line));

            newParseItem.isStarred = starred;
            // Arguments are not consumed here; following BLOCKs stay as separate items, and this
            // only records the expected count.
            newParseItem.reqArgCount = getRequiredCount(name);

            nextToken();

            if (parseItem == null) {
                parseItems.add(newParseItem);
            } else {
                parseItem.reqArgs.add(newParseItem);
            }

        } else if (currentToken.type == L_CURLY) {
            // The BLOCK is added before its contents are read, so it sits where the group began.
            ParseItem newParseItem = new ParseItem(BLOCK, null, MetaInfo.create(file, line));
            if (parseItem == null) {
                parseItems.add(newParseItem);
            } else {
                parseItem.reqArgs.add(newParseItem);
            }
            reqArg(parseItems, newParseItem);
        } else if (currentToken.type == COMMENT) {
            // a comment runs to the end of its line
            line++;
            nextToken();
        } else if (currentToken.type == TEXT ||
                currentToken.type == SPACE ||
                currentToken.type == PIPE ||
                currentToken.type == MATH ||
                currentToken.type == L_BRACKET ||
                currentToken.type == R_BRACKET ||
                currentToken.type == SUPER_SCRIPT ||
                currentToken.type == SUB_SCRIPT) {

            if (currentToken.type == SPACE && currentToken.value.equals("\n")) {
                line++;
            }

            // These token types are kept as items with their token type and value unchanged.
            ParseItem newParseItem = new ParseItem(currentToken.type, currentToken.value, MetaInfo.create(file, line));
            if (parseItem == null) {
                parseItems.add(newParseItem);
            } else {
                parseItem.reqArgs.add(newParseItem);
            }
            nextToken();
        } else {
            // go to next character so we don't run into an infinite loop
            nextToken();
        }
    }

    /**
     * Unknown commands get 0.
     */
    private int getRequiredCount(String texCommand) {
        TexCommand texCmd = getCommand(texCommand);
        if (texCmd != null) {
            return texCmd.getRequiredArgCount();
        } else {
            return 0;
        }
    }

    /**
     * Linear search in which the first exact name match wins; null if there is none.
     */
    private TexCommand getCommand(String texCommand) {
        for (TexCommand texCmd : TexCommands.commands) {
            if (texCmd.getCommand().equals(texCommand)) {
                return texCmd;
            }
        }
        return null;
    }

    /**
     * info and warn differ only in level, and both append to the shared PdfState.messages under
     * the Parser location.
     */
    private void info(String text, MetaInfo metaInfo) {
        VerbnoxMessage message = new VerbnoxMessage(text, VerbnoxMessage.Level.Info, VerbnoxMessage.Location.Parser, metaInfo);
        PdfState.messages.add(message);
    }

    private void warn(String text, MetaInfo metaInfo) {
        VerbnoxMessage message = new VerbnoxMessage(text, VerbnoxMessage.Level.Warn, VerbnoxMessage.Location.Parser, metaInfo);
        PdfState.messages.add(message);
    }
}
