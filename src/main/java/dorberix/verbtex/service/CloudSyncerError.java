/*
 * Pairs one of the failure kinds in Type with a free text; DropboxV2Syncer.handleError logs both
 * and keeps the pair as the latest error.
 */
package dorberix.verbtex.service;

/**
 * Why a synchronization run ended early.
 */
public class CloudSyncerError {

    public enum Type {
        General, Database, CloudStructure, InvalidAccessToken, NotLinked
    }

    private final Type type;
    private final String description;

    public CloudSyncerError(Type type, String description) {
        this.type = type;
        this.description = description;
    }

    public Type getType() {
        return type;
    }

    public String getDescription() {
        return description;
    }
}
