package dorberix.verbtex.editor;

/**
 * Only the command name is kept; getCommand returns it as given.
 */
public class TexCommand {

    private String command;

    public TexCommand(String command, String arguments) {
        this.command = command;
    }

    public String getCommand() {
        return this.command;
    }

}
