/*
 * Applies syntax colouring to part of an EditText by attaching ForegroundColorSpan objects to its
 * Editable. formatText clears the colour spans in the requested range and copies that range out as
 * a string. It then hands the string to one of four regex painters chosen by VelaraUtility flags:
 * Octave, R, Julia, or a default for TeX-style markup (backslash commands, braces, brackets,
 * dollar and \[ \] math, % comments). Each painter runs its patterns in a fixed order over the
 * slice. It shifts every match index by the slice start, so spans land at the right place in the
 * full text. The compiled patterns and the lexer are per-instance fields reused by every call.
 */
package dorberix.verbtex.common.formatter;

import android.graphics.Color;
import android.text.Editable;
import android.text.Spannable;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.widget.EditText;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import dorberix.verbnox.lexer.Lexer;
import dorberix.verbnox.lexer.Token;
import dorberix.verbnox.lexer.TokenType;
import dorberix.verbtex.common.logger.ILogger;
import dorberix.verbtex.common.logger.LogManager;
import dorberix.verbtex.common.utility.VelaraUtility;

public class TextFormatter implements ITextFormatter
{

    private static final ILogger logger = LogManager.getLogger();

    /**
     * Matches an opening brace and everything after it up to, but not including, the next closing
     * brace or line break. For "\frac{a}{b}" it finds "{a" at 5..7 and "{b" at 8..10. The closing
     * brace itself is never part of the match, so callers check the character at end() and add one
     * to include it.
     */
    private final Pattern patternCurly = Pattern.compile("\\{[^\\n\\}]*");
    /**
     * Same shape as the brace pattern, for square brackets: the closing bracket is left outside
     * the match.
     */
    private final Pattern patternSquare = Pattern.compile("\\[[^\\n\\]]*");
    /**
     * A backslash followed by every character up to a line break, bracket, brace, percent sign or
     * space. For "\section{Intro}" it matches "\section". For "\[" it matches only the backslash,
     * since the bracket stops the run.
     */
    private final Pattern patternBackslash = Pattern.compile("\\\\[^\\n\\[\\{\\]\\}\\% ]*");
    /**
     * A dollar sign and the text up to the next dollar sign or line break, closing sign excluded.
     * For "$x$ and $y$" successive finds give "$x", "$ and ", "$y" and "$". This alternation is
     * why the dollar pass in formatWithRegex only uses every other match.
     */
    private final Pattern patternDollar = Pattern.compile("\\$[^\\n\\$]*");

    /**
     * Lazy match from \[ to the first following \], delimiters included. Without DOTALL the dot
     * does not cross a line break, so only single-line blocks are found.
     */
    private final Pattern patternMathSquare = Pattern.compile("\\\\\\[.*?\\\\\\]");
    private final Pattern patternMathRound = Pattern.compile("\\\\\\(.*?\\\\\\)");

    /**
     * Stops at a line break or at another percent sign, so "% a % b" yields two matches, "% a "
     * and "% b".
     */
    private final Pattern patternComment = Pattern.compile("\\%[^\\n\\%]*");


    /**
     * Word boundaries on both sides mean only whole words match. In "endfor", for example, neither
     * "end" nor "for" is coloured, because no boundary separates them from the adjoining letters.
     */
    private final Pattern patternOctaveKeyword = Pattern.compile(
            "\\b(" +
                    "abs|sqrt|exp|log|log10|sin|cos|tan|asin|acos|atan|round|ceil|floor|mod|rem|sum|prod|mean|std|var|"
                    +
                    "inv|det|rank|eig|svd|pinv|cross|dot|norm|plot|semilogx|semilogy|loglog|subplot|xlabel|ylabel|title|grid|legend|if|else|"
                    +
                    "elseif|end|for|while|switch|case|otherwise|disp|fprintf|input|load|save|fopen|fclose|fread|fwrite|cd|pwd|ls|mkdir|rmdir|rm|"
                    +
                    "rand|randn|eye|zeros|ones|diag|fliplr|flipud|function|dbstop|dbclear|dbcont|dbstack|dbstatus|now|date|etime|clock|" +
                    "datenum|datestr|reshape|transpose|size|length|cat|horzcat|vertcat|help|doc|who|whos|which" +
                    ")\\b"
    );

    /**
     * Either a percent sign or a hash starts a comment that runs to the end of the line. Unlike
     * the default painter, there is no check for an escaping backslash.
     */
    private final Pattern patternOctaveComment = Pattern.compile("[\\%\\#][^\\n]*");
    /**
     * The lookahead requires an opening parenthesis right after the identifier without consuming
     * it, so in "plot(x)" only "plot" is coloured.
     */
    private final Pattern patternOctaveFunction = Pattern.compile("\\b[A-Za-z_]\\w*(?=\\()");

    /**
     * Double- or single-quoted text on one line, where a backslash escapes the next character. In
     * "'it\'s'" the escaped quote does not end the string.
     */
    private final Pattern patternOctaveString = Pattern.compile("(\"([^\"\\\\\\n]|\\\\.)*\")|('([^'\\\\\\n]|\\\\.)*')");
    /**
     * Integer, optional fraction and optional exponent as one token, so "3.14e-2" is coloured
     * whole. The leading \b rejects digits glued to letters, so the 1 in "x1" is not matched.
     */
    private final Pattern patternOctaveNumber = Pattern.compile("\\b\\d+(\\.\\d+)?([eE][-+]?\\d+)?\\b");

    private final Pattern patternRKeyword = Pattern.compile(
            "\\b(" +
                    "if|else|for|while|repeat|next|break|function|return|NULL|TRUE|FALSE|NA|Inf|NaN" +
                    ")\\b"
    );

    /**
     * Dot does not match a line break, so this covers from the hash to the end of its line.
     */
    private final Pattern patternRComment = Pattern.compile("#.*");
    private final Pattern patternRFunction = Pattern.compile("\\b[A-Za-z_]\\w*(?=\\()");
    private final Pattern patternRString = Pattern.compile("(\"([^\"\\\\\\n]|\\\\.)*\")|('([^'\\\\\\n]|\\\\.)*')");
    private final Pattern patternRNumber = Pattern.compile("\\b\\d+(\\.\\d+)?([eE][-+]?\\d+)?\\b");

    private final Pattern patternJuliaKeyword = Pattern.compile(
            "\\b(" +
                    "function|end|if|else|elseif|return|for|in|break|continue|try|catch|finally|global|local|import|using|const|true|false|nothing" +
                    "|type|mutable|struct|abstract|mutable struct|quote|begin|macro|outer" +
                    ")\\b");

    private final Pattern patternJuliaComment = Pattern.compile("#.*");
    private final Pattern patternJuliaFunction = Pattern.compile("\\b[A-Za-z_]\\w*(?=\\()");
    private final Pattern patternJuliaString = Pattern.compile("(\"([^\"\\\\\\n]|\\\\.)*\")|('([^'\\\\\\n]|\\\\.)*')");
    /**
     * Has no exponent part. "2.5" matches, but "1e5" does not, because neither digit sits on a
     * word boundary next to the letter e.
     */
    private final Pattern patternJuliaNumber = Pattern.compile("\\b([0-9]*\\.?[0-9]+)\\b");

    /**
     * Used only by formatWithLexer, and shared across calls because it is a field.
     */
    private final Lexer lexer = new Lexer();


    /**
     * Token-based painter over the same inputText/startIndexManual contract as the regex painters.
     * It walks the token list once per construct: braces, brackets, commands, dollar math,
     * comments. Token indexStart values are relative to inputText, so each span adds
     * startIndexManual.
     */
    private void formatWithLexer(String inputText, Spannable spannable, int startIndexManual)
    {
        List<Token> tokens = this.lexer.tokenize(inputText);


        // format {small parts}
        int lastLCurly = -1;
        int lastRCurly = -1;
        // Keeps only the most recent opening and closing brace positions and colours as soon as an
        // opening one precedes a closing one. For "{a{b}}" the second brace at 2 replaces the
        // first, the brace at 4 closes it, and 2..5 is coloured. The final brace then has no
        // partner, so only the innermost pair is coloured.
        for(Token token : tokens)
        {
            if(token.type == TokenType.L_CURLY)
            {
                lastLCurly = token.indexStart;
            }

            if(token.type == TokenType.R_CURLY)
            {
                lastRCurly = token.indexStart;
            }

            // Only a SPACE token whose whole value is a single line break resets the pair, so a
            // brace never pairs across lines.
            if(token.type == TokenType.SPACE && token.value.equals("\n"))
            {
                // reset at line break
                lastLCurly = -1;
                lastRCurly = -1;
            }

            // The end is the closing brace index plus one, so the closing brace is inside the
            // span. Resetting both positions afterwards lets the next pair on the line start
            // fresh.
            if(lastLCurly != -1 && lastRCurly != -1 && lastLCurly < lastRCurly)
            {
                spannable.setSpan(
                        new ForegroundColorSpan(Color.parseColor("#0080FF")),
                        lastLCurly + startIndexManual,
                        lastRCurly + startIndexManual + 1,
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                lastLCurly = -1;
                lastRCurly = -1;
            }
        }


        // format [large parts]
        int lastLBracket = -1;
        int lastRBracket = -1;
        // Same pairing logic as the brace loop, with the bracket colour.
        for(Token token : tokens)
        {
            if(token.type == TokenType.L_BRACKET)
            {
                lastLBracket = token.indexStart;
            }

            if(token.type == TokenType.R_BRACKET)
            {
                lastRBracket = token.indexStart;
            }

            if(token.type == TokenType.SPACE && token.value.equals("\n"))
            {
                // reset at line break
                lastLBracket = -1;
                lastRBracket = -1;
            }

            if(lastLBracket != -1 && lastRBracket != -1 && lastLBracket < lastRBracket)
            {
                spannable.setSpan(
                        new ForegroundColorSpan(Color.parseColor("#f38125")),
                        lastLBracket + startIndexManual,
                        lastRBracket + startIndexManual + 1,
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                lastLBracket = -1;
                lastRBracket = -1;
            }
        }


        // format command
        for(Token token : tokens)
        {
            // Command tokens carry their own length, so the span covers the whole token.
            if(token.type == TokenType.COMMAND)
            {
                spannable.setSpan(
                        new ForegroundColorSpan(Color.parseColor("#a033ff")),
                        token.indexStart + startIndexManual,
                        token.indexStart + startIndexManual + token.length,
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }


        // format $$ math $$
        int lastDollarIndexStart = -1;
        int lastDollarIndexEnd = -1;
        int mathCount = 0;
        // The first MATH token on a line fixes the start. Each later one moves the end to that
        // token's last character, indexStart + length - 1. The range is painted once exactly two
        // have been seen.
        for(Token token : tokens)
        {
            if(token.type == TokenType.MATH)
            {
                mathCount++;
                if(mathCount == 1)
                {
                    lastDollarIndexStart = token.indexStart;
                }
                else
                {
                    lastDollarIndexEnd = token.indexStart + token.length - 1;
                }
            }

            if(token.type == TokenType.SPACE && token.value.equals("\n"))
            {
                // reset at line break
                lastDollarIndexStart = -1;
                lastDollarIndexEnd = -1;
                mathCount = 0;
            }

            // a math range is complete after exactly two MATH tokens
            if(
                    lastDollarIndexStart != -1 &&
                            lastDollarIndexEnd != -1 &&
                            lastDollarIndexStart < lastDollarIndexEnd &&
                            mathCount == 2
            )
            {
                // Spans overlapping the math range are removed first, so commands or braces inside
                // math end up with only the math colour.
                ForegroundColorSpan[] spans =
                        spannable.getSpans(
                                lastDollarIndexStart + startIndexManual,
                                lastDollarIndexEnd + startIndexManual + 1,
                                ForegroundColorSpan.class);

                for(ForegroundColorSpan span : spans)
                {
                    spannable.removeSpan(span);
                }

                spannable.setSpan(
                        new ForegroundColorSpan(Color.parseColor("#c1a4a4")),
                        lastDollarIndexStart + startIndexManual,
                        lastDollarIndexEnd + startIndexManual + 1,
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                lastDollarIndexStart = -1;
                lastDollarIndexEnd = -1;
                mathCount = 0;
            }
        }


        // format comments
        for(Token token : tokens)
        {
            // Runs last and adds its span over whatever earlier passes set.
            if(token.type == TokenType.COMMENT)
            {
                spannable.setSpan(
                        new ForegroundColorSpan(Color.parseColor("#888888")),
                        token.indexStart + startIndexManual,
                        token.indexStart + startIndexManual + token.length,
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
    }


    /**
     * Regex painter for TeX-style text. Order matters: commands, braces and brackets are painted
     * first. Dollar math, \[ \] math, \( \) math and non-escaped comments then strip overlapping
     * spans before adding their own, so the later constructs win where they overlap.
     */
    private void formatWithRegex(String inputText, Spannable spannable, int startIndexManual)
    {

        // format commands
        Matcher matcherBackslash = patternBackslash.matcher(inputText);
        while(matcherBackslash.find())
        {
            spannable.setSpan(
                    new ForegroundColorSpan(Color.parseColor("#a033ff")),
                    startIndexManual + matcherBackslash.start(),
                    startIndexManual + matcherBackslash.end(),
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
            );
        }


        // format {small parts}
        Matcher matcherCurly = patternCurly.matcher(inputText);
        while(matcherCurly.find())
        {
            int matcherStart = matcherCurly.start();
            int matcherEnd = matcherCurly.end();

            // An end() at the end of the slice or on a line break means no closing brace was
            // found; otherwise the character at end() is the closing brace. For "{a}" the match is
            // 0..2, charAt(2) is '}', and the span covers 0..3.
            if(matcherEnd >= inputText.length() || inputText.charAt(matcherEnd) == '\n')
            {
                // unclosed {
                continue;
            }
            spannable.setSpan(
                    new ForegroundColorSpan(Color.parseColor("#0080FF")),
                    startIndexManual + matcherStart,
                    startIndexManual + matcherEnd + 1,
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
            );
        }

        // format [large parts]
        Matcher matcherSquare = patternSquare.matcher(inputText);
        while(matcherSquare.find())
        {
            int matcherStart = matcherSquare.start();
            int matcherEnd = matcherSquare.end();
            // Same unclosed check as for braces: the character at end() must be the closing
            // bracket.
            if(matcherEnd >= inputText.length() || inputText.charAt(matcherEnd) == '\n')
            {
                // unclosed [
                continue;
            }
            spannable.setSpan(
                    new ForegroundColorSpan(Color.parseColor("#f38125")),
                    startIndexManual + matcherStart,
                    startIndexManual + matcherEnd + 1,
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
            );
        }

        // format $$
        // every second match is the text between two math ranges
        boolean toggle = true;
        matcherSquare = patternDollar.matcher(inputText);
        // For "$x$ and $y$" the first match "$x" ends on a dollar sign and is coloured 0..3,
        // including the closer. "$ and " is passed over. "$y" is coloured 8..11. The trailing "$"
        // ends at the slice end and is not coloured.
        while(matcherSquare.find())
        {
            int matcherStart = matcherSquare.start();
            int matcherEnd = matcherSquare.end();

            // Colour only when the match ends on a closing dollar sign within the slice, not on a
            // line break or at the end, and this is an opening position.
            if(matcherEnd < inputText.length() && inputText.charAt(matcherEnd) != '\n' && toggle)
            {
                ForegroundColorSpan[] spans =
                        spannable.getSpans(
                                startIndexManual + matcherStart,
                                startIndexManual + matcherEnd + 1,
                                ForegroundColorSpan.class);

                for(ForegroundColorSpan span : spans)
                {
                    spannable.removeSpan(span);
                }

                spannable.setSpan(
                        new ForegroundColorSpan(Color.parseColor("#c1a4a4")),
                        startIndexManual + matcherStart,
                        startIndexManual + matcherEnd + 1,
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            // The toggle flips on every match, coloured or not, so the opening and non-opening
            // positions alternate strictly by match count.
            toggle = !toggle;
        }


        // format \[ math \]
        Matcher matcherMathSquare = patternMathSquare.matcher(inputText);
        while(matcherMathSquare.find())
        {
            int matcherStart = matcherMathSquare.start();
            int matcherEnd = matcherMathSquare.end();
            // A match whose end is the slice end is left uncoloured.
            if(matcherEnd >= inputText.length())
            {
                continue;
            }

            // The match already includes both delimiters, so end() is used as is, without the plus
            // one the brace passes need.
            ForegroundColorSpan[] spans =
                    spannable.getSpans(
                            startIndexManual + matcherStart,
                            startIndexManual + matcherEnd,
                            ForegroundColorSpan.class);

            for(ForegroundColorSpan span : spans)
            {
                spannable.removeSpan(span);
            }

            spannable.setSpan(
                    new ForegroundColorSpan(Color.parseColor("#c1a4a4")),
                    startIndexManual + matcherStart,
                    startIndexManual + matcherEnd,
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        // format \( math \)
        Matcher matcherMathRound = patternMathRound.matcher(inputText);
        while(matcherMathRound.find())
        {
            int matcherStart = matcherMathRound.start();
            int matcherEnd = matcherMathRound.end();
            if(matcherEnd >= inputText.length())
            {
                continue;
            }

            ForegroundColorSpan[] spans =
                    spannable.getSpans(
                            startIndexManual + matcherStart,
                            startIndexManual + matcherEnd,
                            ForegroundColorSpan.class);

            for(ForegroundColorSpan span : spans)
            {
                spannable.removeSpan(span);
            }

            spannable.setSpan(
                    new ForegroundColorSpan(Color.parseColor("#c1a4a4")),
                    startIndexManual + matcherStart,
                    startIndexManual + matcherEnd,
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        // format comments
        Matcher matcherComment = patternComment.matcher(inputText);
        // an escaped % is only recognized at the start or after a comment that ended at a line break
        boolean lastCharNewline = true;
        while(matcherComment.find())
        {
            int matcherStartManual = startIndexManual + matcherComment.start();

            // escaped comment
            if(
                    lastCharNewline &&
                            matcherComment.start() > 0 &&
                            inputText.charAt(matcherComment.start() - 1) == '\\'
            )
            {
                spannable.setSpan(
                        new ForegroundColorSpan(Color.parseColor("#a033ff")),
                        matcherStartManual,
                        matcherStartManual + 1,
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                );
            }
            else
            {
                // A real comment removes every overlapping span, so commands or math inside it
                // show only the comment colour.
                int matcherEndManual = startIndexManual + matcherComment.end();

                ForegroundColorSpan[] spans =
                        spannable.getSpans(
                                matcherStartManual,
                                matcherEndManual,
                                ForegroundColorSpan.class);

                for(ForegroundColorSpan span : spans)
                {
                    spannable.removeSpan(span);
                }

                spannable.setSpan(
                        new ForegroundColorSpan(Color.parseColor("#888888")),
                        matcherStartManual,
                        matcherEndManual,
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

                // The flag is updated only in this branch. After "% a % b" it is false, because "%
                // a " ends on a percent sign, not a line break. A backslash before a later percent
                // sign is then not treated as an escape.
                lastCharNewline = inputText.length() > matcherComment.end() && inputText.charAt(matcherComment.end()) == '\n';
            }
        }
    }


    /**
     * Octave painter: keywords, function names, numbers, strings, then comments. No pass removes
     * earlier spans, so a character can carry several colour spans at once. A number inside a
     * comment, for example, keeps its number span beneath the comment span.
     */
    private void formatOctaveWithRegex(String inputText, Spannable spannable, int startIndexManual)
    {

        // -------------------------------------------------------------------
        // format keyword
        Matcher matcherKeyword = patternOctaveKeyword.matcher(inputText);
        while(matcherKeyword.find())
        {
            spannable.setSpan(
                    new ForegroundColorSpan(Color.parseColor("#1E90FF")),
                    matcherKeyword.start() + startIndexManual,
                    matcherKeyword.end() + startIndexManual,
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
            );
        }

        // -------------------------------------------------------------------
        // format functions
        Matcher matcherFunction = patternOctaveFunction.matcher(inputText);
        // A keyword followed by "(", such as "size(", also gets a function span here, on top of
        // its keyword span.
        while(matcherFunction.find())
        {
            spannable.setSpan(
                    new ForegroundColorSpan(Color.parseColor("#57A8C4")),
                    matcherFunction.start() + startIndexManual,
                    matcherFunction.end() + startIndexManual,
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
            );
        }

        // -------------------------------------------------------------------
        // format number
        Matcher matcherNumber = patternOctaveNumber.matcher(inputText);
        while(matcherNumber.find())
        {
            spannable.setSpan(
                    new ForegroundColorSpan(Color.parseColor("#f38125")),
                    matcherNumber.start() + startIndexManual,
                    matcherNumber.end() + startIndexManual,
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
            );
        }


        // -------------------------------------------------------------------
        // format strings
        Matcher matcherStrings = patternOctaveString.matcher(inputText);
        while(matcherStrings.find())
        {
            spannable.setSpan(
                    new ForegroundColorSpan(Color.parseColor("#8F7B7B")),
                    matcherStrings.start() + startIndexManual,
                    matcherStrings.end() + startIndexManual,
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
            );
        }

        // -------------------------------------------------------------------
        // format comments

        Matcher matcherOctaveComment = patternOctaveComment.matcher(inputText);
        // Comments are added last, over any keyword, number or string spans already on those
        // characters.
        while(matcherOctaveComment.find())
        {

            spannable.setSpan(
                    new ForegroundColorSpan(Color.parseColor("#888888")),
                    matcherOctaveComment.start() + startIndexManual,
                    matcherOctaveComment.end() + startIndexManual,
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
            );
        }

    }

    /**
     * Same five passes in the same order as the Octave painter, using the R patterns. As there, no
     * spans are removed between passes.
     */
    private void formatRWithRegex(String inputText, Spannable spannable, int startIndexManual)
    {
        // Keywords
        Matcher matcherKeyword = patternRKeyword.matcher(inputText);
        while(matcherKeyword.find())
        {
            spannable.setSpan(
                    new ForegroundColorSpan(Color.parseColor("#1E90FF")),
                    matcherKeyword.start() + startIndexManual,
                    matcherKeyword.end() + startIndexManual,
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
            );
        }

        // Functions
        Matcher matcherFunction = patternRFunction.matcher(inputText);
        while(matcherFunction.find())
        {
            spannable.setSpan(
                    new ForegroundColorSpan(Color.parseColor("#57A8C4")),
                    matcherFunction.start() + startIndexManual,
                    matcherFunction.end() + startIndexManual,
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
            );
        }

        // Numbers
        Matcher matcherNumber = patternRNumber.matcher(inputText);
        while(matcherNumber.find())
        {
            spannable.setSpan(
                    new ForegroundColorSpan(Color.parseColor("#f38125")),
                    matcherNumber.start() + startIndexManual,
                    matcherNumber.end() + startIndexManual,
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
            );
        }

        // Strings
        Matcher matcherStrings = patternRString.matcher(inputText);
        while(matcherStrings.find())
        {
            spannable.setSpan(
                    new ForegroundColorSpan(Color.parseColor("#8F7B7B")),
                    matcherStrings.start() + startIndexManual,
                    matcherStrings.end() + startIndexManual,
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
            );
        }

        // Comments
        Matcher matcherComment = patternRComment.matcher(inputText);
        while(matcherComment.find())
        {
            spannable.setSpan(
                    new ForegroundColorSpan(Color.parseColor("#888888")),
                    matcherComment.start() + startIndexManual,
                    matcherComment.end() + startIndexManual,
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
            );
        }
    }

    /**
     * Same five passes as the R painter, using the Julia patterns, including the exponent-free
     * number pattern.
     */
    private void formatJuliaWithRegex(String inputText, Spannable spannable, int startIndexManual)
    {
        // Keywords
        Matcher matcherKeyword = patternJuliaKeyword.matcher(inputText);
        while(matcherKeyword.find())
        {
            spannable.setSpan(
                    new ForegroundColorSpan(Color.parseColor("#1E90FF")),
                    matcherKeyword.start() + startIndexManual,
                    matcherKeyword.end() + startIndexManual,
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
            );
        }

        // Functions
        Matcher matcherFunction = patternJuliaFunction.matcher(inputText);
        while(matcherFunction.find())
        {
            spannable.setSpan(
                    new ForegroundColorSpan(Color.parseColor("#57A8C4")),
                    matcherFunction.start() + startIndexManual,
                    matcherFunction.end() + startIndexManual,
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
            );
        }

        // Numbers
        Matcher matcherNumber = patternJuliaNumber.matcher(inputText);
        while(matcherNumber.find())
        {
            spannable.setSpan(
                    new ForegroundColorSpan(Color.parseColor("#f38125")),
                    matcherNumber.start() + startIndexManual,
                    matcherNumber.end() + startIndexManual,
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
            );
        }

        // Strings
        Matcher matcherStrings = patternJuliaString.matcher(inputText);
        while(matcherStrings.find())
        {
            spannable.setSpan(
                    new ForegroundColorSpan(Color.parseColor("#8F7B7B")),
                    matcherStrings.start() + startIndexManual,
                    matcherStrings.end() + startIndexManual,
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
            );
        }

        // Comments
        Matcher matcherComment = patternJuliaComment.matcher(inputText);
        while(matcherComment.find())
        {
            spannable.setSpan(
                    new ForegroundColorSpan(Color.parseColor("#888888")),
                    matcherComment.start() + startIndexManual,
                    matcherComment.end() + startIndexManual,
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
            );
        }
    }

    /**
     * Entry point. Reads an inclusive start/end range from textIndexInformation, clears colour
     * spans in it, and repaints that slice with the painter selected by the VelaraUtility flags.
     * Any exception is logged and swallowed, so a bad range leaves the text unformatted but does
     * not propagate to the caller.
     */
    @Override
    public void formatText(EditText editText, TextIndexInformation textIndexInformation)
    {
        try
        {
            int startIndex = textIndexInformation.getStartIndex();
            int endIndex = textIndexInformation.getEndIndex();
            // Either index being -1, or an empty text, means there is nothing to format and the
            // method does nothing.
            if(startIndex != -1 && endIndex != -1 && editText.getText().length() != 0)
            {
                Editable spannable = editText.getText();

                // remove existing colour spans in the range before formatting it again
                ForegroundColorSpan[] spans = spannable.getSpans(startIndex, endIndex, ForegroundColorSpan.class);
                for(ForegroundColorSpan span : spans)
                {
                    spannable.removeSpan(span);
                }

                int fullTextSize = editText.getText().length();
                String subString;
                // endIndex is inclusive, hence the plus one. With a text of length 10, endIndex 9
                // takes subSequence(start, 10). endIndex 10 would ask for 11, so the else branch
                // logs a warning and clamps to 10.
                if(endIndex < editText.getText().length())
                {
                    subString = editText.getText().subSequence(startIndex, endIndex + 1).toString();

                }
                else
                {
                    logger.warn("[formatText] Fallback since " + (endIndex + 1) + " >= " + fullTextSize);
                    // fallback to the end of the text
                    subString = editText.getText().subSequence(startIndex, fullTextSize).toString();
                }

            // The flags are checked in this order and the first true one wins. If none is set, the
            // TeX-style painter runs. The slice start is passed so match offsets map back into the
            // full Editable.
            if(VelaraUtility.isAnoc())
            {
                formatOctaveWithRegex(subString, spannable, startIndex);
            }
            else if(VelaraUtility.isRlytic())
            {
                formatRWithRegex(subString, spannable, startIndex);
            }
            else if (VelaraUtility.isPialytic()){
                formatJuliaWithRegex(subString, spannable, startIndex);
            }
            else
            {
                formatWithRegex(subString, spannable, startIndex);
            }
        }
        }
        catch(Exception e)
        {
            // This also catches IndexOutOfBoundsException from subSequence, for example when
            // startIndex lies past the text length.
            logger.error(e, "[formatText] Could not format text: " + e.getMessage());
        }

    }

}
