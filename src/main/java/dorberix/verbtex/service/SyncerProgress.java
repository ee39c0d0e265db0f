package dorberix.verbtex.service;

/**
 * Number of queued sync steps and how many of them are done.
 */
public class SyncerProgress {
    public int total;
    public int done;

    @Override
    public String toString() {
        return done + "/" + total;
    }
}
