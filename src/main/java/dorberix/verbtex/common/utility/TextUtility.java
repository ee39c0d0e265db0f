/*
 * Counts words of TeX text, 0 for null: drops each unescaped % to the line end, replaces command
 * names with a space, then counts runs of letters and digits joined by apostrophes or hyphens.
 */
package dorberix.verbtex.common.utility;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TextUtility {

    private static final Pattern COMMENT = Pattern.compile("(?<!\\\\)%.*");
    private static final Pattern COMMAND = Pattern.compile("\\\\[a-zA-Z@]+\\*?");
    private static final Pattern WORD = Pattern.compile("[\\p{L}\\p{N}]+(['\\-][\\p{L}\\p{N}]+)*");

    /**
     * Counts the words of a TeX text, leaving out comments and command names.
     */
    public static int getWordCount(String text) {
        if (text == null) {
            return 0;
        }
        // Comments are removed first, so commands inside them are never counted; "it's
        // \emph{well-known}" becomes "it's  {well-known}" and gives two words.
        String plain = COMMAND.matcher(COMMENT.matcher(text).replaceAll("")).replaceAll(" ");
        Matcher matcher = WORD.matcher(plain);
        int count = 0;
        while (matcher.find()) {
            count++;
        }
        return count;
    }
}
