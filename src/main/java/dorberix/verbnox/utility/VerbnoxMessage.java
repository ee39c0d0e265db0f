package dorberix.verbnox.utility;

/**
 * A message of the engine. metaInfo is null when the message has no place in the source. The
 * location, the part that wrote it, is not kept.
 */
public class VerbnoxMessage {
    public enum Level {
        Info,
        Warn
    }

    public enum Location {
        Parser,
        EnvUtility,
        CommandUtility,
        ParseItemProcessor,
        DisplayItemGenerator,
        ImageGenerator,
        MathGenerator,
        MaketitleGenerator,
        TableGenerator,
        VerbtUtility,
        NumberUtility,
        PdfGenerator
    }

    public final String text;
    public final Level level;
    public final MetaInfo metaInfo;

    public VerbnoxMessage(String text, Level level, Location location) {
        this(text, level, location, null);
    }

    public VerbnoxMessage(String text, Level level, Location location, MetaInfo metaInfo) {
        this.text = text;
        this.level = level;
        this.metaInfo = metaInfo;
    }
}
