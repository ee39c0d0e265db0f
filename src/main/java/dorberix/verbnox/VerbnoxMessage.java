package dorberix.verbnox;

/**
 * A message of a compile run as the screens show it. level is 0 for info, 1 for a warning and 2
 * for an error; metaInfo is null when the message has no place.
 */
public class VerbnoxMessage {
    public final String text;
    public final int level;
    public final MetaInfo metaInfo;

    public VerbnoxMessage(String text, int level, MetaInfo metaInfo) {
        this.text = text;
        this.level = level;
        this.metaInfo = metaInfo;
    }
}
