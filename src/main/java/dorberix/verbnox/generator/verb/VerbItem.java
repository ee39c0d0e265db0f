package dorberix.verbnox.generator.verb;

/**
 * Result of \verb: the verbatim text and lookAhead, the number of items it spans after the
 * command.
 */
public class VerbItem {
    public String text = "";
    public int lookAhead = 0;
}
