package dorberix.verbnox;

/**
 * A LaTeX command for code completion, the help list and the parser. The parser skips
 * requiredArgCount braced arguments after the command.
 */
public class TexCommand {

    private final String command;
    private final String description;
    private final int requiredArgCount;

    /**
     * Takes the required argument count from the signature the description starts with, e.g.
     * \frac{num}{den} gives 2 and \vspace[*]{length} gives 1. Without such a signature the count
     * is 0.
     */
    public TexCommand(String command, String description) {
        this(command, description, countRequiredArgs(command, description));
    }

    public TexCommand(String command, String description, int requiredArgCount) {
        this.command = command;
        this.description = description;
        this.requiredArgCount = requiredArgCount;
    }

    public String getCommand() {
        return this.command;
    }

    /**
     * The help text, or the command itself when the table has none.
     */
    public String getDescription() {
        return this.description != null ? this.description : this.command;
    }

    public int getRequiredArgCount() {
        return this.requiredArgCount;
    }

    /**
     * Counts the {} groups right after the command in the description, stepping over [] groups.
     */
    private static int countRequiredArgs(String command, String description) {
        if (description == null || !description.startsWith(command)) {
            return 0;
        }

        int count = 0;
        int index = command.length();
        while (index < description.length()) {
            char open = description.charAt(index);
            if (open != '{' && open != '[') {
                break;
            }
            int close = description.indexOf(open == '{' ? '}' : ']', index);
            if (close == -1) {
                break;
            }
            if (open == '{') {
                count++;
            }
            index = close + 1;
        }
        return count;
    }
}
