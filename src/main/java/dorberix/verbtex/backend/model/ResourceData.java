package dorberix.verbtex.backend.model;

/**
 * A file of a cloud project as listed by the server. The name carries the folder, e.g.
 * "tex/main.tex".
 */
public class ResourceData {
    private long id = 0L;
    private String name = null;
    private long timestamp = 0L;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }
}
