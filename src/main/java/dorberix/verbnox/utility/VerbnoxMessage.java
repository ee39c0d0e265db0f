package dorberix.verbnox.utility;

/**
 * A message of the engine. location names the part that wrote it; metaInfo is null when the
 * message has no place in the source.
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
    public final Location location;
    public final MetaInfo metaInfo;

    public VerbnoxMessage(String text, Level level, Location location) {
        this(text, level, location, null);
    }

    public VerbnoxMessage(String text, Level level, Location location, MetaInfo metaInfo) {
        this.text = text;
        this.level = level;
        this.location = location;
        this.metaInfo = metaInfo;
    }
}
