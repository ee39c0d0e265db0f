package dorberix.verbtex.service;

import dorberix.verbtex.frontend.preferences.AppPreferencesActivity;

/**
 * A cloud storage the local folder is synchronized with.
 */
public interface ISyncer {
    /**
     * Set by the settings screen while it links the service; authenticate then signs in.
     */
    void setPreferenceContext(AppPreferencesActivity context);

    boolean isRunning();

    boolean isSyncing();

    void synchronize();

    SyncerProgress getProgress();

    /**
     * Marks a path relative to the local folder as changed, so the next run uploads it.
     */
    void setModified(String fileName);

    boolean isLinked();

    /**
     * Reads the cloud folder to synchronize with from the settings.
     */
    void setRootFolderLocation();

    /**
     * Prepares the access to the service. Without a stored token it signs in, which only the
     * settings screen asks for.
     */
    void authenticate() throws Exception;

    /**
     * Forgets the account and the sync state.
     */
    void unlink();
}
