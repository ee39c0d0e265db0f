package dorberix.verbnox.parser;

import dorberix.verbnox.utility.MetaInfo;

/**
 * Input that cannot be parsed. metaInfo names the file and line, or is null when unknown.
 */
public class ParseException extends Exception {
    private final MetaInfo metaInfo;

    public ParseException(String message) {
        this(message, null);
    }

    public ParseException(String message, MetaInfo metaInfo) {
        super(message);
        this.metaInfo = metaInfo;
    }

    public MetaInfo getMetaInfo() {
        return metaInfo;
    }
}
