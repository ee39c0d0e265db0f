package dorberix.verbnox.utility;

/**
 * The engine's name for a message place; the same shape as the one the editor reads.
 */
public class MetaInfo extends dorberix.verbnox.MetaInfo {

    public static MetaInfo create(String file, int line) {
        MetaInfo metaInfo = new MetaInfo();
        metaInfo.file = file;
        metaInfo.line = line;
        return metaInfo;
    }
}
