/*
 * Runs a two-way sync between the app's local folder and a folder in a cloud service, using
 * database rows as the record of each path's last known state. synchronize removes duplicate rows,
 * merges a scan of the local tree into the database, creates the cloud root if needed and scans
 * the cloud tree. It then sorts every difference into four work lists that processNextSync handles
 * in a fixed order: delete in cloud, upload, delete locally, download. The lists and progress
 * counters are shared fields that are rebuilt on each run. Subclasses supply the actual cloud
 * calls, and setModified flags rows so the next run uploads them.
 */
package dorberix.verbtex.service;

import android.content.Context;

import androidx.preference.PreferenceManager;

import com.dropbox.core.DbxException;
import com.dropbox.core.InvalidAccessTokenException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Vector;

import dorberix.verbtex.VelaraApplication;
import dorberix.verbtex.common.exception.PathNotFoundException;
import dorberix.verbtex.common.logger.ILogger;
import dorberix.verbtex.common.logger.LogManager;
import dorberix.verbtex.common.utility.AppFile;
import dorberix.verbtex.common.utility.Constant;
import dorberix.verbtex.common.utility.Filesystem;
import dorberix.verbtex.common.utility.Global;
import dorberix.verbtex.common.utility.IFilesystem;
import dorberix.verbtex.database.DatabaseManager;
import dorberix.verbtex.database.DropboxSync;
import dorberix.verbtex.frontend.preferences.AppPreferencesActivity;
import dorberix.verbtex.service.domain.CloudItem;

/**
 * Subclasses implement the abstract cloud operations for one provider. Every decision about what
 * to upload, download or delete is made here, by comparing the local tree, the cloud tree and the
 * database rows.
 */
public abstract class CloudSyncer implements ISyncer {
    private static final ILogger logger = LogManager.getLogger();

    /**
     * Holds the cloud folder name without leading or trailing separators. It defaults to VerbTeX
     * and is replaced by setRootFolderLocation.
     */
    protected String cloudRootFolder;
    /**
     * The root folder with a leading separator. Every remote path is built by appending a row's
     * relative path to it, e.g. /VerbTeX plus /chapters/a.tex gives /VerbTeX/chapters/a.tex.
     */
    protected String cloudRootFolderWithSlash;
    protected Context context;

    protected AppPreferencesActivity preferences;
    /**
     * Rows store each known relative path with its synced, deleted-locally and modified state.
     * They are what both scans are compared against.
     */
    private DatabaseManager database;
    private IFilesystem filesystem;
    /**
     * Work lists for one run, rebuilt at the start of synchronize. In order they hold: paths
     * deleted locally (remove in cloud), local paths not yet synced (upload), synced paths missing
     * in cloud (remove locally), and cloud paths that are new or newer than their row (download).
     */
    private List<DropboxSync> syncLocalDeletedLocally;
    private List<DropboxSync> syncLocalNotSynced;
    private List<DropboxSync> syncCloudDeletedRemote;
    private List<DropboxSync> syncCloudNotSynced;
    /**
     * isRunning spans the whole synchronize call. isSyncing is set when processNextSync starts.
     * Both are cleared when synchronize ends after its try block, whether it succeeds or fails.
     */
    protected boolean isRunning;
    protected boolean isSyncing;
    /**
     * These counters are read by getProgress. progressTotal is the sum of the four list sizes when
     * processNextSync starts, and progressDone rises by one per loop pass over an item.
     */
    private int progressTotal;
    private int progressDone;

    /**
     * Used as a listing of one remote folder's children, since the cloud scan recurses into each
     * directory it returns. A PathNotFoundException here tells the delete and upload steps that
     * the remote parent is gone.
     */
    protected abstract List<CloudItem> search(String path) throws DbxException, PathNotFoundException;
    /**
     * The returned date becomes the row's modified date. revision carries the listed cloud
     * revision when an existing cloud file is replaced, and null when the file is new.
     */
    protected abstract Date uploadFile(String fileName, InputStream data, long length, String revision) throws Exception;
    protected abstract void deleteFile(String path) throws DbxException;
    protected abstract void deleteFolder(String path) throws DbxException;
    /**
     * Both this and downloadFile return a remote modification date that the caller stores in the
     * row. Later cloud scans compare against that stored date.
     */
    protected abstract Date createFolder(String name) throws Exception;
    protected abstract Date downloadFile(String remotePath, File localFile) throws Exception;
    /**
     * Receives each failure that stops a run, tagged with a CloudSyncerError type. This includes
     * the not-linked state found inside processNextSync.
     */
    protected abstract void handleError(CloudSyncerError error);

    /**
     * Only sets defaults and builds the database and filesystem helpers from the context.
     * preferences stays null until setPreferenceContext is called, and the work lists stay null
     * until synchronize creates them.
     */
    protected CloudSyncer(Context context) {
        cloudRootFolder = "VerbTeX";
        cloudRootFolderWithSlash = Constant.CHARACTER_SEPARATOR + cloudRootFolder;
        preferences = null;
        database = null;
        filesystem = null;
        syncLocalDeletedLocally = null;
        syncLocalNotSynced = null;
        syncCloudDeletedRemote = null;
        syncCloudNotSynced = null;
        isRunning = false;
        isSyncing = false;
        progressTotal = 0;
        progressDone = 0;

        this.context = context;
        this.database = new DatabaseManager(context);
        this.filesystem = new Filesystem(context);
    }

    @Override
    public void setPreferenceContext(AppPreferencesActivity context) {
        preferences = context;
    }

    /**
     * Reads the cloud folder from the preference key. Separators around it are dropped; an empty
     * one keeps the default folder.
     */
    protected void setRootFolderLocation(String key) {
        String location = PreferenceManager.getDefaultSharedPreferences(context).getString(key, "");
        // Example: a stored value of " /docs/latex/ " becomes docs/latex. A blank or
        // separator-only value becomes empty and falls back to VerbTeX.
        location = location.trim().replaceAll("^/+|/+$", "");
        cloudRootFolder = location.isEmpty() ? "VerbTeX" : location;
        cloudRootFolderWithSlash = Constant.CHARACTER_SEPARATOR + cloudRootFolder;
    }

    @Override
    public boolean isRunning() {
        return isRunning;
    }

    @Override
    public boolean isSyncing() { return isSyncing; }

    /**
     * Clears the last error before the link check, so a stale error is gone even when nothing
     * runs. Any exception from the cloud steps goes to handleError as InvalidAccessToken or
     * General. It also ends the run, leaving the work lists in whatever state they reached.
     */
    @Override
    public void synchronize() {
        String assemblyPath;

        // clear error
        Global.lastCloudSyncerError = null;

        // Check if linked
        if (!isLinked()) {
            logger.debug("Cloud service is not linked. Do nothing.");
            return;
        }

        logger.info("Synchronize with cloud");
        isRunning = true;

        // Reset list
        syncLocalDeletedLocally = new Vector<DropboxSync>();
        syncLocalNotSynced = new Vector<DropboxSync>();
        syncCloudDeletedRemote = new Vector<DropboxSync>();
        syncCloudNotSynced = new Vector<DropboxSync>();

        // Removes extra rows per path first, so later lookups by path normally find at most one
        // row.
        assureDatabaseIntegrity();

        if (!updateDatabaseFromFilesystem()) {
            handleError(new CloudSyncerError(CloudSyncerError.Type.Database, "Could not update database"));
            isRunning = false;
            return;
        }

        try {
            // Create cloud root if necessary
            {
                // Walks the root path one segment at a time and creates each missing level. With a
                // slash separator, /docs/latex splits into "", docs and latex. Pass one searches
                // the top level for an item named /docs and creates it if absent; pass two
                // searches /docs for /latex. The endsWith check avoids a doubled separator after
                // the top-level path.
                assemblyPath = Constant.CHARACTER_SEPARATOR;
                String[] pieces = cloudRootFolderWithSlash.split(Constant.CHARACTER_SEPARATOR);
                for (int i = 0; i < pieces.length - 1; i++) {
                    String piece = pieces[i];

                    // Build up assembly path
                    {
                        if (assemblyPath.endsWith(Constant.CHARACTER_SEPARATOR)) {
                            assemblyPath += piece;
                        } else {
                            assemblyPath += Constant.CHARACTER_SEPARATOR + piece;
                        }
                    }

                    boolean found = false;
                    List<CloudItem> cloudItems = search(assemblyPath);
                    for (int j = 0; j < cloudItems.size(); j++) {
                        CloudItem cloudItem = cloudItems.get(j);

                        // Names are compared case-insensitively and with the separator prefix, so
                        // an existing folder with different casing counts as present.
                        if (areEqual(cloudItem.getName(), Constant.CHARACTER_SEPARATOR + pieces[i + 1])) {
                            found = true;
                            break;
                        }
                    }

                    if (!found) {
                        // Create the missing folder below the assembly path
                        if (assemblyPath.endsWith(Constant.CHARACTER_SEPARATOR)) {
                            createFolder(assemblyPath + pieces[i + 1]);
                        } else {
                            createFolder(assemblyPath + Constant.CHARACTER_SEPARATOR + pieces[i + 1]);
                        }
                    }
                }
            }


            // get the structure of the cloud folder
            List<DropboxSync> cloudStructure = new Vector<>();

            // Fills cloudStructure recursively with paths relative to the root. A false result or
            // a thrown exception ends the run before anything is transferred.
            if (!getFileStructureCloud(cloudRootFolderWithSlash, cloudStructure)) {
                handleError(new CloudSyncerError(CloudSyncerError.Type.CloudStructure, "Could not get cloud structure"));
                isRunning = false;
                return;
            }

            for (int i = 0; i < cloudStructure.size(); i++) {
                DropboxSync cloudElement = cloudStructure.get(i);

                // Each cloud path is classified by its rows. No row means new in cloud. One synced
                // row whose date is older than the cloud date means changed in cloud. An unsynced
                // row is left to the upload step, and a missing date on either side skips the
                // comparison.
                List<DropboxSync> list = database.getByPath(cloudElement.getPath());

                if (list.size() == 0) {
                    // not found
                    syncCloudNotSynced.add(cloudElement);
                } else if (list.size() == 1) {
                    DropboxSync db = list.get(0);

                    if (db.isSynced()) {
                        if ((db.getModified() != null) && (cloudElement.getModified() != null)) {
                            if (db.getModified().compareTo(cloudElement.getModified()) < 0) {
                                syncCloudNotSynced.add(cloudElement);
                            }
                        }
                    }
                } else {
                    // Extra rows for the same path are deleted, keeping the first, which is then
                    // compared exactly like the single-row case.
                    logger.error("Warning: There exists more than one path: " + cloudElement.getPath());

                    // delete all elements which are duplicated (exclude first one)
                    for (int j = 1; j < list.size(); j++) {
                        DropboxSync db = list.get(j);
                        logger.warn("Remove path: " + db.getPath());
                        database.removeById(db.getId());
                    }

                    {
                        DropboxSync db = list.get(0);

                        if (db.isSynced()) {
                            if ((db.getModified() != null) && (cloudElement.getModified() != null)) {
                                if (db.getModified().compareTo(cloudElement.getModified()) < 0) {
                                    syncCloudNotSynced.add(cloudElement);
                                }
                            }
                        }
                    }
                }
            }



            // three conditions can be true:
            // a) someone deleted in cloud (what we have locally is deleted in cloud)
            // b) someone modified locally (files in local environment are newer)
            // c) someone modified in cloud (files in cloud are newer)


            // a) SOMEONE DELETED IN CLOUD (WHAT WE HAVE LOCALLY IS DELETED IN CLOUD)
            {
                // A synced row whose path no longer appears in the cloud scan is treated as
                // removed remotely. Unsynced rows, such as newly scanned local files, are never
                // added here. Path matching is case-insensitive.
                List<DropboxSync> list = database.getAll();

                for (int i = 0; i < list.size(); i++) {
                    DropboxSync db = list.get(i);

                    boolean found = false;
                    for (int j = 0; j < cloudStructure.size(); j++) {
                        DropboxSync cloudElement = cloudStructure.get(j);

                        if (areEqual(cloudElement.getPath(), db.getPath())) {
                            found = true;
                        }
                    }

                    if (!found && db.isSynced()) {
                        syncCloudDeletedRemote.add(db);
                    }
                }
            }

            // perform the sync
            this.processNextSync();

        } catch (InvalidAccessTokenException e) {
            // An expired or revoked token is reported with its own error type, separate from the
            // General type used below.
            logger.error(e, "Access token expired");
            handleError(new CloudSyncerError(CloudSyncerError.Type.InvalidAccessToken, e.getMessage()));
            isRunning = false;
            isSyncing = false;
            return;
        } catch (Exception e) {
            logger.error(e, "Something went wrong while synchronizing");
            handleError(new CloudSyncerError(CloudSyncerError.Type.General, e.getMessage()));
            isRunning = false;
            isSyncing = false;
            return;
        }

        logger.info("Successfully synchronized with cloud");
        isRunning = false;
        isSyncing = false;
    }

    /**
     * For each path that has several rows, keeps the first row getByPath returns and deletes the
     * others.
     */
    private void assureDatabaseIntegrity() {
        {
            List<String> paths = database.getPathDuplicates();
            for (int i = 0; i < paths.size(); i++) {
                List<DropboxSync> list = database.getByPath(paths.get(i));

                for (int j = 1; j < list.size(); j++) {
                    DropboxSync db = list.get(j);
                    logger.warn("Duplicate: " + db.getPath());
                    database.removeById(db.getId());
                }
            }
        }
    }

    // update database via filesystem etc.
    private boolean updateDatabaseFromFilesystem() {
        // Merges the local folder into the database and fills the two local work lists. Returns
        // false when the app dir or any directory listing is unavailable. Example: a new file
        // /a.tex becomes an unsynced row and lands in syncLocalNotSynced. A row for /old.tex that
        // is absent on disk is flagged deletedLocally and lands in syncLocalDeletedLocally.
        File root = AppFile.getAppDir(VelaraApplication.getAppContext());
        if (root == null) {
            return false;
        }

        List<DropboxSync> localStructure = new Vector<>();
        // The scan starts from an empty relative path, so stored paths begin with a slash, e.g.
        // /chapters/intro.tex. This is the same form the cloud scan produces after stripping the
        // root prefix.
        if (!getFileStructureLocal(new File(root.getAbsolutePath() + File.separator + Constant.PLACE_LOCAL).getAbsolutePath(), Constant.CHARACTER_EMPTY, localStructure)) {
            return false;
        }

        // get all from db
        List<DropboxSync> listDb = database.getAll();

        for (int i = 0; i < localStructure.size(); i++) {
            // for all local elements

            DropboxSync localElement = localStructure.get(i);
            boolean found = false;

            for (int j = 0; j < listDb.size(); j++) {
                DropboxSync dbElement = listDb.get(j);

                if (areEqual(localElement.getPath(), dbElement.getPath())) {
                    found = true;
                }
            }

            if (!found) {
                // not found add path to DB
                database.saveOrUpdate(localElement);
            }
        }

        // checking if path really exists or is marked as deleted

        for (int i = 0; i < listDb.size(); i++) {
            DropboxSync dbElement = listDb.get(i);

            boolean found = false;
            for (int j = 0; j < localStructure.size(); j++) {
                DropboxSync localElement = localStructure.get(j);

                if (areEqual(dbElement.getPath(), localElement.getPath())) {
                    found = true;
                }
            }

            // A path missing on disk is only flagged, not removed, so processNextSync can still
            // delete the cloud copy before dropping the row.
            if (!found) {
                if (!dbElement.isDeletedLocally()) {
                    // path has been deleted localy
                    // update DB

                    dbElement.setDeletedLocally(true);
                    database.saveOrUpdate(dbElement);
                }
            }
        }

        // Re-read so that rows inserted or flagged above take part in the classification.
        listDb = database.getAll();

        // SOMEONE MODIFIED LOCALLY
        // left-over in db means that elements are marked as deleteLocally=true or synced=false
        for (int i = 0; i < listDb.size(); i++) {
            DropboxSync dbElement = listDb.get(i);

            if (dbElement.isDeletedLocally()) {
                // path has been deleted localy, upload this flag
                syncLocalDeletedLocally.add(dbElement);
            }

            // The deleted-locally check keeps a row from landing in both lists at once.
            if (!dbElement.isDeletedLocally() && !dbElement.isSynced()) {
                syncLocalNotSynced.add(dbElement);
            }
        }

        return true;
    }

    /**
     * Depth-first scan that appends one unsynced row with id -1 per entry, each directory ahead of
     * its contents. Directories named in IGNORE_FOLDERS are skipped along with their contents,
     * while files are not filtered. A failing subdirectory listing makes the whole scan return
     * false.
     */
    private boolean getFileStructureLocal(String fullDirectory, String relativePath, List<DropboxSync> data) {
        File current = new File(fullDirectory);

        if ((!current.exists()) || (!current.isDirectory())) {
            return false;
        }

        File files[] = current.listFiles();

        if (files == null) {
            return false;
        }

        for (int i = 0; i < files.length; i++) {
            File file = files[i];

            if (file.exists()) {
                DropboxSync element = new DropboxSync();
                element.setId(-1);
                element.setSynced(false);
                element.setDeletedLocally(false);
                // Example: relativePath /chapters and file intro.tex give /chapters/intro.tex.
                // Names are trimmed in the stored path but not in the path passed to the recursive
                // call.
                element.setPath(relativePath.trim() + "/" + file.getName().trim());

                String fullDirCurrent = fullDirectory + "/" + file.getName();
                String relPathCurrent = relativePath + "/" + file.getName();

                if (file.isDirectory()) {
                    if (Arrays.asList(Filesystem.IGNORE_FOLDERS).contains(file.getName())) {
                        continue;
                    }

                    element.setDirectory(true);
                    data.add(element);

                    if (!getFileStructureLocal(fullDirCurrent, relPathCurrent, data)) {
                        return false;
                    }
                } else {
                    element.setDirectory(false);
                    data.add(element);
                }
            }
        }

        return true;
    }

    /**
     * Recursive cloud scan that appends one row per item. Each row carries the cloud modification
     * date later compared with the database. A leading separator is stripped from the name only
     * for the ignore check.
     */
    private boolean getFileStructureCloud(String rootPath, List<DropboxSync> cloudStructure) throws DbxException, PathNotFoundException {
        List<CloudItem> data = search(rootPath);

        for (int i = 0; i < data.size(); i++) {
            CloudItem entry = data.get(i);

            String visible = entry.getName();
            if (visible.startsWith(Constant.CHARACTER_SEPARATOR)) {
                visible = visible.substring(1);
            }

            if (Arrays.asList(Filesystem.IGNORE_FOLDERS).contains(visible)) {
                continue;
            }

            DropboxSync element = new DropboxSync();
            element.setId(-1);
            // Example: /VerbTeX/chapters/a.tex becomes /chapters/a.tex, matching the local row
            // form. This prefix test is case-sensitive, and an item outside the root keeps its
            // absolute path.
            if (entry.getAbsolutePath().startsWith(cloudRootFolderWithSlash)) {
                // store the path relative to the cloud root folder
                element.setPath(entry.getAbsolutePath().substring(cloudRootFolderWithSlash.length()));
            } else {
                element.setPath(entry.getAbsolutePath());
            }
            element.setModified(entry.getModifiedAt());
            element.setDirectory(entry.isDirectory());
            cloudStructure.add(element);

            if (element.isDirectory()) {
                // The recursive call takes the item's absolute cloud path, not the relative path
                // stored in the row.
                if (!getFileStructureCloud(entry.getAbsolutePath(), cloudStructure)) {
                    return false;
                }
            }
        }

        return true;
    }

    @Override
    public SyncerProgress getProgress() {
        // Copies the counters into a new object on each call, so a returned result does not change
        // as the run advances.
        SyncerProgress result = new SyncerProgress();
        result.total = progressTotal;
        result.done = progressDone;
        return result;
    }

    /**
     * Handles the four lists in a fixed order: cloud deletions, uploads, local deletions,
     * downloads. isSyncing is set even when the link check fails. Exceptions not caught per item
     * leave this method and end the run in synchronize's handlers.
     */
    private void processNextSync() throws Exception {
        isSyncing = true;
        if (!this.isLinked()) {
            handleError(new CloudSyncerError(CloudSyncerError.Type.NotLinked, "Not linked"));
            return;
        }

        {
            progressTotal = 0;
            progressTotal += syncLocalDeletedLocally.size();
            progressTotal += syncLocalNotSynced.size();
            progressTotal += syncCloudDeletedRemote.size();
            progressTotal += syncCloudNotSynced.size();
            progressDone = 0;
        }

        for (int i = 0; i < syncLocalDeletedLocally.size(); i++) {
            DropboxSync elem = syncLocalDeletedLocally.get(i);
            logger.info("Deleted locally, remove from cloud: " + elem.getPath() + " (folder: " + elem.isDirectory() + ")");
        }
        for (int i = 0; i < syncLocalNotSynced.size(); i++) {
            DropboxSync elem = syncLocalNotSynced.get(i);
            logger.info("Modified locally, upload to cloud: " + elem.getPath() + " (folder: " + elem.isDirectory() + ")");
        }
        for (int i = 0; i < syncCloudDeletedRemote.size(); i++) {
            DropboxSync elem = syncCloudDeletedRemote.get(i);
            logger.info("Deleted in cloud, remove locally: " + elem.getPath() + " (folder: " + elem.isDirectory() + ")");
        }
        for (int i = 0; i < syncCloudNotSynced.size(); i++) {
            DropboxSync elem = syncCloudNotSynced.get(i);
            logger.info("Modified in cloud, download to local: " + elem.getPath() + " (folder: " + elem.isDirectory() + ")");
        }

        // May be null. The steps that need a local file then skip that work, though local and
        // cloud deletions still drop their rows.
        File rootDir = AppFile.getAppDir(VelaraApplication.getAppContext());

        // delete all elements from the cloud which should be deleted
        // CASE A
        for (int i = 0; i < syncLocalDeletedLocally.size(); i++) {
            progressDone++;
            DropboxSync element = syncLocalDeletedLocally.get(i);

            // delete the element in cloud

            File path = new File(element.getPath());

            // Example: /chapters/a.tex gives name a.tex and parent /chapters, which is searched as
            // /VerbTeX/chapters. For /a.tex the parent is /, which is turned into an empty string
            // so that the root itself is searched.
            String containerName = path.getName();

            String containerLevelUpName = path.getParent();
            if (areEqual(containerLevelUpName, Constant.CHARACTER_SEPARATOR)) {
                containerLevelUpName = Constant.CHARACTER_EMPTY;
            }

            boolean foundCloud = false;

            List<CloudItem> entries = null;

            // A missing parent folder means the item is already gone remotely, so only the row is
            // dropped.
            try {
                entries = search(cloudRootFolderWithSlash + containerLevelUpName);
            } catch (PathNotFoundException e) {
                logger.error("[processNextSync] The path '" + (cloudRootFolderWithSlash + containerLevelUpName) + "' was not found. Remove it from database");
                database.removeById(element.getId());
                continue;
            }

            for (int j = 0; j < entries.size(); j++) {
                CloudItem entry = entries.get(j);

                File f = new File(entry.getAbsolutePath());

                // The name match is case-insensitive, but the delete call uses the row's stored
                // relative path.
                if (areEqual(f.getName(), containerName)) {
                    foundCloud = true;

                    if (entry.isDirectory()) {
                        deleteFolder(cloudRootFolderWithSlash + element.getPath());
                    } else {
                        deleteFile(cloudRootFolderWithSlash + element.getPath());
                    }

                    database.removeById(element.getId());

                    break;
                }
            }

            // Nothing exists to delete remotely, yet the row is still removed so the path is not
            // handled again on later runs.
            if (!foundCloud) {
                logger.warn("The file " + containerName + " does not exist in cloud. Do nothing.");
                database.removeById(element.getId());
            }
        }

        // upload locally modified elements to the cloud
        // CASE B
        for (int i = 0; i < syncLocalNotSynced.size(); i++) {
            progressDone++;
            DropboxSync element = syncLocalNotSynced.get(i);

            // get the container from the accessed element in cloud (the parent path for that accessed element)

            File path = new File(element.getPath());

            String containerName = path.getName();

            String containerLevelUpName = path.getParent();
            if (areEqual(containerLevelUpName, Constant.CHARACTER_SEPARATOR)) {
                containerLevelUpName = Constant.CHARACTER_EMPTY;
            }

            List<CloudItem> entries = null;

            try {
                entries = search(cloudRootFolderWithSlash + containerLevelUpName);
            } catch (PathNotFoundException e) {
                logger.error("[processNextSync] The path '" + (cloudRootFolderWithSlash + containerLevelUpName) + "' was not found. Remove it from database");
                database.removeById(element.getId());
                continue;
            }

            boolean found = false;
            for (int j = 0; j < entries.size(); j++) {
                CloudItem entry = entries.get(j);

                File f = new File(entry.getAbsolutePath());

                if (areEqual(f.getName(), containerName)) {
                    found = true;

                    // A directory on either side needs no content transfer, so the row is only
                    // marked synced with the cloud item's date.
                    if (entry.isDirectory() || element.isDirectory()) {
                        logger.debug(String.format("The element '%s' or '%s' is a directory. Do nothing.", entry.getAbsolutePath(), element.getPath()));

                        element.setSynced(true);
                        element.setModified(entry.getModifiedAt());
                        database.saveOrUpdate(element);
                    } else {
                        if (rootDir != null) {

                            File localRootDir = new File(rootDir.getAbsolutePath() + File.separator + Constant.PLACE_LOCAL);
                            File localFile = new File(localRootDir.getAbsolutePath() + element.getPath());

                            // Only a missing local file or a missing remote path is handled here,
                            // and both just drop the row. Any other upload exception leaves
                            // processNextSync and ends the run with a General error.
                            InputStream stream = null;
                            try {
                                stream = new FileInputStream(localFile);

                                // The listed cloud revision is passed with the stream and the
                                // local file length. The returned date is saved as the row's
                                // modified date, and break stops scanning entries after the first
                                // successful upload.
                                Date newModifiedDate = uploadFile(cloudRootFolderWithSlash + element.getPath(), stream, localFile.length(), entry.getRevision());
                                element.setSynced(true);
                                element.setModified(newModifiedDate);
                                database.saveOrUpdate(element);
                                break;
                            } catch (FileNotFoundException e) {
                                logger.error(e, "Could not upload file since file does not exist");
                                database.removeById(element.getId());
                            } catch (PathNotFoundException e) {
                                database.removeById(element.getId());
                            } finally {
                                if (stream != null) {
                                    try {
                                        stream.close();
                                    } catch (IOException e) {
                                        logger.error(e, "Could not close input stream");
                                    }
                                }
                            }
                        }

                        // no successful upload, keep looking at the remaining entries
                        continue;
                    }

                    // Reached only by the directory branch. Files leave this loop through the
                    // break after a successful upload, or go on to later matching entries through
                    // the continue above.
                    break;
                }
            }

            // The path is new in cloud: a folder is created at the full path, and a file is
            // uploaded with a null revision. Unlike the replace branch, any upload exception here
            // is logged and the loop moves on, leaving the row unsynced for the next run.
            if (!found) {
                // the element does not exist in cloud so we have to create it

                if (element.isDirectory()) {
                    Date modified = createFolder(cloudRootFolderWithSlash + element.getPath());

                    element.setSynced(true);
                    element.setModified(modified);
                    database.saveOrUpdate(element);
                } else {
                    // Without an app dir the file cannot be read, so its row stays unsynced and is
                    // retried next run.
                    if (rootDir == null) {
                        continue;
                    }

                    File localRootDir = new File(rootDir.getAbsolutePath() + File.separator + Constant.PLACE_LOCAL);
                    File localFile = new File(localRootDir.getAbsolutePath() + element.getPath());

                    InputStream stream = null;
                    try {
                        stream = new FileInputStream(localFile);

                        Date newModifiedDate = uploadFile(cloudRootFolderWithSlash + element.getPath(), stream, localFile.length(), null);
                        element.setSynced(true);
                        element.setModified(newModifiedDate);
                        database.saveOrUpdate(element);
                    } catch (FileNotFoundException e) {
                        logger.warn("Could not upload file since file does not exist. Continue. Error: " + e.getMessage() + ".");
                        database.removeById(element.getId());
                    } catch (PathNotFoundException e) {
                        database.removeById(element.getId());
                    } catch (Exception e) {
                        // do not handle, files could get delete at any time and must not lead to break
                        logger.error(e, "Could not upload file.");
                    } finally {
                        if (stream != null) {
                            try {
                                stream.close();
                            } catch (IOException e) {
                                logger.error(e, "Could not close input stream");
                            }
                        }
                    }
                }
            }
        } // end CASE B

        // remove local elements which were deleted in cloud
        // CASE C
        for (int i = 0; i < syncCloudDeletedRemote.size(); i++) {
            progressDone++;
            DropboxSync element = syncCloudDeletedRemote.get(i);

            // The local path is deleted only if its canonical form lies under the local root, so a
            // stored path that resolves elsewhere, for example through .., is skipped. The row is
            // removed in every case, including when rootDir is null.
            if (rootDir != null) {
                File localRootDir = new File(rootDir.getAbsolutePath() + File.separator + Constant.PLACE_LOCAL);
                File localFile = new File(localRootDir.getAbsolutePath() + element.getPath());
                if (isInsideFolder(localRootDir, localFile)) {
                    filesystem.tryDeleteDirectory(localFile);
                } else {
                    logger.warn("The path " + element.getPath() + " is outside of the local folder. Do not delete it.");
                }
            }

            database.removeById(element.getId());
        }

        // download elements which are newer in cloud
        // CASE D
        for (int i = 0; i < syncCloudNotSynced.size(); i++) {
            progressDone++;
            DropboxSync element = syncCloudNotSynced.get(i);

            // A folder new or changed in cloud is created locally if missing, but only when it
            // resolves inside the local root. Otherwise its row is dropped.
            if (element.isDirectory()) {
                // It is a folder, create the folder anyway (if not existing)
                if (rootDir != null) {
                    File localRootDir = new File(rootDir.getAbsolutePath() + File.separator + Constant.PLACE_LOCAL);
                    File localFile = new File(localRootDir.getAbsolutePath() + element.getPath());

                    if (!isInsideFolder(localRootDir, localFile)) {
                        logger.warn("The path " + element.getPath() + " is outside of the local folder. Do not create it.");
                        database.removeById(element.getId());
                        continue;
                    }

                    if (!localFile.exists()) {
                        // create folder
                        localFile.mkdirs();
                    }

                    // Every row for the path is marked synced with the cloud date. When there is
                    // none, the cloud-derived row itself is saved as synced.
                    List<DropboxSync> entries = database.getByPath(element.getPath());

                    if (entries.size() > 0) {
                        // mark all items as synced
                        for (int j = 0; j < entries.size(); j++) {
                            DropboxSync entry = entries.get(j);
                            entry.setSynced(true);
                            entry.setModified(element.getModified());
                            database.saveOrUpdate(entry);
                        }
                    } else {
                        element.setSynced(true);
                        database.saveOrUpdate(element);
                    }

                    // do not sync it again, restart from the beginning of the list
                    syncCloudNotSynced.remove(i);
                    // After the loop's i++, this restarts at index 0 on the shortened list. Items
                    // left in the list by a continue sit before the restart point, so they are
                    // visited again, and each visit adds to progressDone.
                    i = -1;
                }
            } else {
                if (rootDir == null) {
                    continue;
                }

                File localRootDir = new File(rootDir.getAbsolutePath() + File.separator + Constant.PLACE_LOCAL);
                File localFile = new File(localRootDir.getAbsolutePath() + element.getPath());

                if (!isInsideFolder(localRootDir, localFile)) {
                    logger.warn("The path " + element.getPath() + " is outside of the local folder. Do not download it.");
                    database.removeById(element.getId());
                    continue;
                }

                // A PathNotFoundException means the cloud file vanished after the scan, so the row
                // is dropped and nothing is written. Other download exceptions leave
                // processNextSync.
                Date modified = null;
                try {
                    modified = downloadFile(cloudRootFolderWithSlash + element.getPath(), localFile);
                } catch (PathNotFoundException e) {
                    database.removeById(element.getId());
                    continue;
                }

                // Every row for the path gets the date returned by downloadFile, so the next cloud
                // scan sees no newer version.
                List<DropboxSync> l = database.getByPath(element.getPath());

                if (l.size() > 0) {
                    // mark all items as synced
                    for (int j = 0; j < l.size(); j++) {
                        DropboxSync dropboxSync = l.get(j);
                        dropboxSync.setSynced(true);
                        dropboxSync.setModified(modified);
                        database.saveOrUpdate(dropboxSync);
                    }
                } else {
                    element.setSynced(true);
                    element.setModified(modified);
                    database.saveOrUpdate(element);
                }

                // do not sync it again, restart from the beginning of the list
                syncCloudNotSynced.remove(i);
                i = -1;
            }
        }
    }

    /**
     * Takes a path relative to the local folder and prefixes a slash to match stored rows, e.g.
     * chapters/a.tex becomes /chapters/a.tex. Clearing synced puts those rows into
     * syncLocalNotSynced on the next run. When not linked nothing changes, and any exception is
     * logged and swallowed.
     */
    @Override
    public void setModified(String fileName) {
        try {
            if (!fileName.startsWith("/")) {
                fileName = "/" + fileName;
            }

            // The user is linked
            if (isLinked()) {
                // Mark as no longer synced
                List<DropboxSync> entries = database.getByPath(fileName);

                for (int i = 0; i < entries.size(); i++) {
                    DropboxSync entry = entries.get(i);
                    entry.setSynced(false);
                    database.saveOrUpdate(entry);
                }
            }
        } catch (Exception e) {
            logger.error(e, "Could not set file to modified");
            return;
        }
    }

    public Context getContext() {
        return context;
    }

    /**
     * Canonical paths resolve .. and links before comparing. Appending the separator makes
     * /x/local2/a fail for base /x/local, and the base folder itself also counts as outside. An
     * IOException yields false, so the caller skips the path.
     */
    private boolean isInsideFolder(File folder, File file) {
        try {
            String base = folder.getCanonicalPath();
            String target = file.getCanonicalPath();
            return target.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Two nulls are equal and a single null is unequal. Otherwise both strings are lower-cased
     * before comparing, so /Chapters and /chapters match.
     */
    private boolean areEqual(String x, String y) {
        if (x == null && y == null) {
            return true;
        } else if (x == null && y != null) {
            return false;
        } else if (x != null && y == null) {
            return false;
        } else {
            return x.toLowerCase().equals(y.toLowerCase());
        }
    }
}
