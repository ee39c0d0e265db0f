package dorberix.verbtex.backend.model;

/**
 * A file that was changed on the server while it was edited here.
 */
public class MergeConflictData extends ResourceData {

    public MergeConflictData(long id, String name, long timestamp) {
        setId(id);
        setName(name);
        setTimestamp(timestamp);
    }
}
