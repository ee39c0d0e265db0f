/*
 * SQLite storage for three tables: per-path sync records (id, path, modified time, three flags),
 * one current-project text, and text blobs keyed by an integer type. Long texts are split into
 * 256K-character chunks, each stored with an ascending index, and readers join the chunks back in
 * index order. Each data method holds the shared static lock for its whole body, opens a database,
 * and works inside it; chunk writers replace old chunks in one transaction. Sync rows become
 * DropboxSync objects through cursorToDropboxSync, which reads columns by position.
 */
package dorberix.verbtex.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Vector;

import dorberix.verbtex.common.logger.ILogger;
import dorberix.verbtex.common.logger.LogManager;
import dorberix.verbtex.common.utility.PathComparator;

/**
 * Schema creation and upgrades come from SQLiteOpenHelper, and the public methods below read and
 * write the tables.
 */
public class DatabaseManager extends SQLiteOpenHelper {

    private final static ILogger logger = LogManager.getLogger();
    /**
     * Static, so every DatabaseManager instance in the process locks the same monitor, not just
     * calls made through one instance.
     */
    protected static final Object syncObject = new Object();

    /**
     * Raising this makes SQLiteOpenHelper call onUpgrade with the old number on the next open, so
     * a new schema step must be added there as well as in onCreate.
     */
    private static final int DATABASE_VERSION = 4;

    private static final String DATABASE_NAME = "verbtex.sqlite";
    private final String TABLE_DROPBOX_SYNC = "dropbox_sync";
    private final String TABLE_CURRENT_PROJECT = "current_project";
    private final String TABLE_GENERIC_DATA = "generic_data";

    private final String COL_ID = "id";
    private final String COL_PATH = "path";
    private final String COL_MODIFIED = "modified";
    private final String COL_ISSYNCED = "isSynced";
    private final String COL_ISDELETEDLOCALLY = "isDeletedLocally";
    private final String COL_ISDIRECTORY = "isDirectory";
    private final String COL_JSON = "json";
    private final String COL_JSON_INDEX = "json_index";
    /**
     * The order matters: cursorToDropboxSync reads these columns by index 0 to 5, so reordering
     * this array changes what each field receives.
     */
    private String[] allColumns = { COL_ID, COL_PATH, COL_MODIFIED, COL_ISSYNCED, COL_ISDELETEDLOCALLY, COL_ISDIRECTORY};
    private String[] allColumnsCurrentProject = { COL_ID, COL_JSON, COL_JSON_INDEX };
    private String[] allColumnsGenericData = { COL_ID, COL_JSON, COL_JSON_INDEX, "type" };

    /**
     * Modified times are stored as text in this pattern, at one-second precision in the default
     * time zone, so 12:00:00.750 reads back as 12:00:00; SimpleDateFormat is not thread-safe, and
     * each use here runs under syncObject.
     */
    private DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    /**
     * No database is opened here; SQLiteOpenHelper opens or creates the file on the first
     * getWritableDatabase or getReadableDatabase call.
     */
    public DatabaseManager(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * Runs only when the database file does not exist yet, and builds all three tables in their
     * newest form; it must match what onUpgrade produces.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        logger.info("[onCreate] Creating database");

        db.execSQL(
                "CREATE TABLE \"" + TABLE_DROPBOX_SYNC + "\" (" +
                "\"" + COL_ID + "\" INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL UNIQUE, " +
                "\"" + COL_PATH + "\" TEXT NOT NULL, " +
                "\"" + COL_MODIFIED + "\" DATETIME, " +
                "\"" + COL_ISSYNCED + "\" BOOL NOT NULL, " +
                "\"" + COL_ISDELETEDLOCALLY + "\" BOOL NOT NULL, " +
                "\"" + COL_ISDIRECTORY + "\" BOOL NOT NULL DEFAULT 0" +
                ")"
        );

        db.execSQL(
                "CREATE TABLE \"" + TABLE_CURRENT_PROJECT + "\" (" +
                "\"" + COL_ID + "\" INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL UNIQUE, " +
                "\"" + COL_JSON + "\" TEXT NOT NULL, " +
                "\"" + COL_JSON_INDEX + "\" INTEGER NOT NULL" +
                        ")"
        );

        db.execSQL(
                "CREATE TABLE \"" + TABLE_GENERIC_DATA + "\" (" +
                        "\"" + COL_ID + "\" INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL UNIQUE, " +
                        "\"" + COL_JSON + "\" TEXT NOT NULL, " +
                        "\"" + COL_JSON_INDEX + "\" INTEGER NOT NULL, " +
                        "\"type\" INTEGER NOT NULL" +
                        ")"
        );
    }

    /**
     * Each step is guarded by the version it came in with, so steps run cumulatively: from version
     * 2 both tables are created, from version 3 only the generic one. No step here creates the
     * sync table.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        logger.info("[onUpgrade] Upgrading database from " + oldVersion + " to " + newVersion);

        if(oldVersion < 3) {
            db.execSQL(
                    "CREATE TABLE \"" + TABLE_CURRENT_PROJECT + "\" (" +
                            "\"" + COL_ID + "\" INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL UNIQUE, " +
                            "\"" + COL_JSON + "\" TEXT NOT NULL, " +
                            "\"" + COL_JSON_INDEX + "\" INTEGER NOT NULL" +
                            ")"
            );
        }

        if(oldVersion < 4) {
            db.execSQL(
                    "CREATE TABLE \"" + TABLE_GENERIC_DATA + "\" (" +
                            "\"" + COL_ID + "\" INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL UNIQUE, " +
                            "\"" + COL_JSON + "\" TEXT NOT NULL, " +
                            "\"" + COL_JSON_INDEX + "\" INTEGER NOT NULL, " +
                            "\"type\" INTEGER NOT NULL" +
                            ")"
            );
        }
    }

    /**
     * Replaces the whole stored project with data. A null argument throws at data.length() inside
     * the transaction, which rolls back and leaves the old chunks; an empty string leaves the
     * table empty.
     */
    public void updateCurrentProject(String data) {
        synchronized (syncObject) {
            SQLiteDatabase db = this.getWritableDatabase();

            try {
                db.beginTransaction();

                // Old chunks are removed first so the stored text never mixes old and new pieces;
                // the transaction makes delete and inserts take effect together.
                db.delete(TABLE_CURRENT_PROJECT, null, null);

                // Chunk size in characters, 262144. For 600000 characters the loop stores
                // [0,262144), [262144,524288) and [524288,600000) with indexes 0, 1 and 2, the
                // last one cut short by Math.min.
                int length = 256 * 1024;
                int index = 0;
                int cc = 0;
                while (cc < data.length()) {
                    ContentValues values = new ContentValues();
                    values.put(COL_JSON, data.substring(cc, Math.min(data.length(), cc + length)));
                    values.put(COL_JSON_INDEX, index++);
                    db.insert(TABLE_CURRENT_PROJECT, null, values);
                    cc += length;
                }

                db.setTransactionSuccessful();
            } finally {
                // If any step threw before setTransactionSuccessful, ending the transaction here
                // rolls back the delete and the inserts.
                db.endTransaction();
                db.close();
            }
        }
    }

    /**
     * Same chunked replace as updateCurrentProject, limited to rows of one type. Null data is
     * logged and nothing is touched; exceptions are logged and swallowed, so the caller cannot
     * tell a failed write, and the rollback keeps the previous chunks for that type.
     */
    public void updateGenericData(String data, int type) {
        synchronized (syncObject) {
            if (data == null) {
                logger.warn("[updateGenericData] No data set.");
                return;
            }

            SQLiteDatabase db = this.getWritableDatabase();

            try {
                logger.info("[updateGenericData] Type: " + type + ".");
                db.beginTransaction();

                db.delete(TABLE_GENERIC_DATA, "type=?", new String[]{String.valueOf(type)});

                int length = 256 * 1024;
                int index = 0;
                int cc = 0;
                while (cc < data.length()) {
                    ContentValues values = new ContentValues();
                    values.put(COL_JSON, data.substring(cc, Math.min(data.length(), cc + length)));
                    values.put(COL_JSON_INDEX, index++);
                    values.put("type", type);
                    db.insert(TABLE_GENERIC_DATA, null, values);
                    cc += length;
                }

                db.setTransactionSuccessful();
            } catch (Exception ex) {
                logger.warn(ex, "[updateGenericData] Error.");
            } finally {
                db.endTransaction();
                db.close();
            }
        }
    }


    /**
     * Reads the stored project and then deletes it, so a second call returns an empty string until
     * updateCurrentProject runs again. With no rows the result is also empty.
     */
    public String getCurrentProject() {
        synchronized (syncObject) {
            // A writable database is needed because the rows are deleted after reading.
            SQLiteDatabase db = this.getWritableDatabase();

            StringBuilder builder = new StringBuilder();

            Cursor cursor = null;
            try {
                db.beginTransaction();
                cursor = db.query(TABLE_CURRENT_PROJECT, allColumnsCurrentProject, null, null,
                        null, null, "json_index ASC");

                // On an empty cursor moveToFirst leaves isAfterLast true, so the loop is skipped.
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    int colJson = cursor.getColumnIndex(COL_JSON);
                    if (colJson == -1) {
                        // Missing column: return what was read, without clearing or committing
                        return builder.toString();
                    }

                    builder.append(cursor.getString(colJson));

                    cursor.moveToNext();
                }

                // Deleting in the same transaction as the read means the rows are removed only if
                // the whole read succeeded.
                db.delete(TABLE_CURRENT_PROJECT, null, null);

                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
                if (cursor != null) {
                    cursor.close();
                }

                db.close();
            }

            return builder.toString();
        }
    }

    /**
     * Joins the chunks stored for one type, without removing them. Returns an empty string when
     * the type has no rows and null when an exception was caught, so callers can tell the two
     * apart.
     */
    public String getGenericData(int type) {
        synchronized (syncObject) {
            SQLiteDatabase db = this.getWritableDatabase();

            StringBuilder builder = new StringBuilder();

            Cursor cursor = null;
            try {
                logger.info("[getGenericData] Type: " + type + ".");
                db.beginTransaction();
                cursor = db.query(TABLE_GENERIC_DATA, allColumnsGenericData, "type=?", new String[] {String.valueOf(type)}, null, null,
                        "json_index ASC");

                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    int colJson = cursor.getColumnIndex(COL_JSON);
                    if (colJson == -1) {
                        // Missing column: return what was read, without committing
                        return builder.toString();
                    }

                    builder.append(cursor.getString(colJson));

                    cursor.moveToNext();
                }

                db.setTransactionSuccessful();
            } catch (Exception ex) {
                logger.warn(ex, "[getGenericData] Error.");
                return null;
            } finally {
                db.endTransaction();
                if (cursor != null) {
                    cursor.close();
                }

                db.close();
            }

            return builder.toString();
        }
    }

    /**
     * Deletes every chunk of one type; other types and the other tables stay. Errors are logged
     * and the delete is rolled back.
     */
    public void removeGenericData(int type) {
        synchronized (syncObject) {
            SQLiteDatabase db = this.getWritableDatabase();

            try {
                logger.info("[removeGenericData] Type: " + type + ".");
                db.beginTransaction();
                db.delete(TABLE_GENERIC_DATA, "type=?", new String[] {String.valueOf(type)});
                db.setTransactionSuccessful();
            } catch (Exception ex) {
                logger.warn(ex, "[removeGenericData] Error.");
            } finally {
                db.endTransaction();
                db.close();
            }
        }
    }

    /**
     * Clears only the sync table; the project and generic data tables are left as they are.
     */
    public void removeAll() {
        synchronized (syncObject) {
            SQLiteDatabase db = this.getWritableDatabase();
            db.delete(TABLE_DROPBOX_SYNC, null, null);
            db.close();
        }
    }

    public void removeById(long id) {
        synchronized (syncObject) {
            SQLiteDatabase db = this.getWritableDatabase();
            db.delete(TABLE_DROPBOX_SYNC, COL_ID + "=?", new String[] {String.valueOf(id)});
            db.close();
        }
    }

    /**
     * Deletes every row with exactly this path, so duplicate rows for one path all go at once.
     */
    @Deprecated
    public void removeByPath(String path) {
        synchronized (syncObject) {
            SQLiteDatabase db = this.getWritableDatabase();
            db.delete(TABLE_DROPBOX_SYNC, COL_PATH + "=?", new String[] {path});
            db.close();
        }
    }

    /**
     * An id of -1 marks an unsaved record: it is inserted and receives the new row id, which is -1
     * again if the insert fails. Any other id updates that row, and an id with no matching row
     * changes nothing and inserts nothing.
     */
    public void saveOrUpdate(DropboxSync dropboxSync) {
        synchronized (syncObject) {
            SQLiteDatabase db = this.getWritableDatabase();

            Date modifiedDate = dropboxSync.getModified();
            // A null modified date is stored as SQL NULL and reads back as null.
            String modified = modifiedDate != null ? dateFormat.format(modifiedDate.getTime()) : null;

            ContentValues values = new ContentValues();
            values.put(COL_PATH, dropboxSync.getPath());
            values.put(COL_MODIFIED, modified);
            values.put(COL_ISSYNCED, dropboxSync.isSynced());
            values.put(COL_ISDELETEDLOCALLY, dropboxSync.isDeletedLocally());
            // Boolean values are bound as 1 or 0, which cursorToDropboxSync compares with 1 when
            // reading.
            values.put(COL_ISDIRECTORY, dropboxSync.isDirectory());

            if (dropboxSync.getId() == -1) {
                long dropboxId = db.insert(TABLE_DROPBOX_SYNC, null, values);
                dropboxSync.setId(dropboxId);
            } else {
                db.update(TABLE_DROPBOX_SYNC, values, COL_ID + "=?", new String[] {String.valueOf(dropboxSync.getId())});
            }

            db.close();
        }
    }

    /**
     * Returns every sync record, ordered by PathComparator after reading rather than by SQL, so
     * the order does not depend on row ids.
     */
    public List<DropboxSync> getAll() {
        synchronized (syncObject) {
            SQLiteDatabase db = this.getWritableDatabase();

            List<DropboxSync> dropboxSyncs = new Vector<DropboxSync>();

            Cursor cursor = db.query(TABLE_DROPBOX_SYNC, allColumns, null, null, null, null, null);
            cursor.moveToFirst();

            while (!cursor.isAfterLast()) {
                DropboxSync dropboxSync = cursorToDropboxSync(cursor);
                dropboxSyncs.add(dropboxSync);
                cursor.moveToNext();
            }

            cursor.close();
            Collections.sort(dropboxSyncs, new PathComparator());

            return dropboxSyncs;
        }
    }

    /**
     * Returns a list because the schema does not make path unique; several rows can share one
     * path, and an unknown path gives an empty list.
     */
    public List<DropboxSync> getByPath(String path) {
        synchronized (syncObject) {
            SQLiteDatabase db = this.getReadableDatabase();

            List<DropboxSync> dropboxSyncs = new Vector<DropboxSync>();

            Cursor cursor =
                    db.query(TABLE_DROPBOX_SYNC, allColumns, COL_PATH + "=?", new String[] {path}, null, null, null, null);
            cursor.moveToFirst();

            while (!cursor.isAfterLast()) {
                DropboxSync dropboxSync = cursorToDropboxSync(cursor);
                dropboxSyncs.add(dropboxSync);
                cursor.moveToNext();
            }

            cursor.close();

            return dropboxSyncs;
        }
    }

    /**
     * Lists each path stored in more than one sync row; for rows a, a, b the result is [a], and
     * with no duplicates it is empty.
     */
    public List<String> getPathDuplicates() {
        synchronized (syncObject) {
            SQLiteDatabase db = this.getReadableDatabase();

            List<String> paths = new Vector<String>();

            String sql = "SELECT count(*), path FROM dropbox_sync GROUP BY path";

            Cursor cursor = db.rawQuery(sql, null);
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                // Index 0 is count(*) and index 1 is path, following the order of the SELECT list.
                long count = cursor.getLong(0);
                String path = cursor.getString(1);
                if (count > 1 && !paths.contains(path)) {
                    paths.add(path);
                }
                cursor.moveToNext();
            }

            cursor.close();

            return paths;
        }
    }

    /**
     * Builds one record from the cursor's current row, reading columns by position in allColumns
     * order; the cursor is not moved.
     */
    private DropboxSync cursorToDropboxSync(Cursor cursor) {
        DropboxSync dropboxSync = new DropboxSync();
        dropboxSync.setId(cursor.getLong(0));
        dropboxSync.setPath(cursor.getString(1));

        String dateText = cursor.getString(2);
        Date date = null;
        if (dateText != null) {
            try {
                date = dateFormat.parse(dateText);
            } catch (ParseException e) {
                // An unparseable date is treated as missing
            }
        }

        dropboxSync.setModified(date);
        // A flag is true only when its stored value is exactly 1; 0, NULL read as 0, or any other
        // number gives false.
        dropboxSync.setSynced(cursor.getShort(3) == 1);
        dropboxSync.setDeletedLocally(cursor.getShort(4) == 1);
        dropboxSync.setDirectory(cursor.getShort(5) == 1);
        return dropboxSync;
    }

}
