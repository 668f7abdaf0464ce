/*
 * Wraps the app's SQLite database: it holds the schema strings for five tables, creates them
 * through an SQLiteOpenHelper subclass, and offers open, close, row clearing, per-type purging and
 * a media-table query. purge and getAllFromMediaTable use the db field directly, and it stays null
 * until open() runs, so open() must come first. close() shuts the helper, and a later open() then
 * fetches a fresh writable handle. On first use the helper creates all five tables; on a version
 * upgrade it drops and recreates them, discarding stored rows.
 */
package com.elnebex.android.client.dataaccess;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import com.elnebex.android.client.logging.JottaLog;
import com.elnebex.android.client.sync.SyncType;

public class DBAdapter {
    public static final String TAG = "DBAdapter";

    public static final String KEY_ROWID = "_id";

    // contacts backup table
    public static final String DATABASE_BACKUP_CONTACTS_TABLE = "backupContactsTable";
    public static final String CONTACTS_KEY_VERSION = "version";
    public static final String CONTACTS_KEY_CONTACTID = "contactId";

    /**
     * Contacts rows pair a row id with a version and a contact id, and both of those are required.
     */
    public static final String BACKUP_CONTACTS_TABLE_CREATE =
            "create table " + DATABASE_BACKUP_CONTACTS_TABLE + " (" + KEY_ROWID + " long primary key," + CONTACTS_KEY_VERSION
                    + " integer not null," + CONTACTS_KEY_CONTACTID + " integer not null);";

    // sms backup table
    public static final String DATABASE_BACKUP_SMS_TABLE = "backupSmsTable";

    /**
     * The SMS and MMS tables hold only row ids, so a row being present is all they record.
     */
    public static final String BACKUP_SMS_TABLE_CREATE = "create table " + DATABASE_BACKUP_SMS_TABLE + " (" + KEY_ROWID
            + " integer primary key);";

    // mms backup table
    public static final String DATABASE_BACKUP_MMS_TABLE = "backupMmsTable";

    public static final String BACKUP_MMS_TABLE_CREATE = "create table " + DATABASE_BACKUP_MMS_TABLE + " (" + KEY_ROWID
            + " integer primary key);";

    // media files backup table
    public static final String DATABASE_BACKUP_MEDIAFILES_TABLE = "backupMediaFilesTable";
    public static final String KEY_FILE_PATH = "path";
    public static final String KEY_MODIFIED_DATE = "modified_date";
    public static final String KEY_FILE_SIZE = "size";
    public static final String KEY_FILE_TYPE = "type";
    public static final String KEY_AWAITING_REMOTE_DELETION = "awaiting_remote_deletion";
    public static final String KEY_FILE_MD5 = "md5";
    public static final String MEDIA_FILES_KEY_CRID = "crId";

    /**
     * Media rows keep a crId, path, type and modification date; getAllFromMediaTable filters on
     * the type column.
     */
    public static final String BACKUP_MEDIA_FILES_TABLE_CREATE =
            "create table " + DATABASE_BACKUP_MEDIAFILES_TABLE + " (" + KEY_ROWID + " long primary key," + MEDIA_FILES_KEY_CRID + " int not null," + KEY_FILE_PATH
                    + " VARCHAR not null," + KEY_FILE_TYPE + " VARCHAR not null," + KEY_MODIFIED_DATE
                    + " long not null);";

    public static final String KEY_FILE_URI = "uri";
    public static final String DATABASE_UPLOAD_QUEUE_TABLE = "uploadQueueTable";
    public static final String KEY_SERVER_UPLOAD_BASE_PATH = "uploadBasePath";
    public static final String KEY_IS_UPLOADED = "uploaded";
    /**
     * Upload queue rows get autoincremented ids and record a file URI, a server base path and an
     * uploaded flag.
     */
    public static final String BACKUP_UPLOAD_QUEUE_TABLE_CREATE =
            "create table " + DATABASE_UPLOAD_QUEUE_TABLE + " (" + KEY_ROWID + " integer primary key autoincrement," + KEY_FILE_URI + " VARCHAR not null," + KEY_SERVER_UPLOAD_BASE_PATH + " VARCHAR not null," + KEY_IS_UPLOADED + " boolean not null " + ");";

    public static final String DATABASE_NAME = "jotta";
    /**
     * Raising this number makes SQLiteOpenHelper call onUpgrade on the next open, which here
     * empties every table.
     */
    public static final int DATABASE_VERSION = 18;

    public final Context context;

    public DatabaseHelper DBHelper;
    /**
     * Null until open() runs, and replaced whenever open() finds it closed.
     */
    public SQLiteDatabase db;

    public static class DatabaseHelper extends SQLiteOpenHelper {
        public DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // Runs once, when the database file does not exist yet; these statements build the
            // whole schema.
            db.execSQL(BACKUP_SMS_TABLE_CREATE);
            db.execSQL(BACKUP_MMS_TABLE_CREATE);
            db.execSQL(BACKUP_CONTACTS_TABLE_CREATE);
            db.execSQL(BACKUP_MEDIA_FILES_TABLE_CREATE);
            db.execSQL(BACKUP_UPLOAD_QUEUE_TABLE_CREATE);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Drops all tables and recreates them
            db.execSQL("DROP TABLE IF EXISTS " + DATABASE_BACKUP_SMS_TABLE);
            db.execSQL("DROP TABLE IF EXISTS " + DATABASE_BACKUP_MMS_TABLE);
            db.execSQL("DROP TABLE IF EXISTS " + DATABASE_BACKUP_CONTACTS_TABLE);
            db.execSQL("DROP TABLE IF EXISTS " + DATABASE_BACKUP_MEDIAFILES_TABLE);
            db.execSQL("DROP TABLE IF EXISTS " + DATABASE_UPLOAD_QUEUE_TABLE);
            // The tables are rebuilt empty from the current CREATE strings, so an upgrade loses
            // backup state and queued uploads.
            onCreate(db);
        }
    }

    public DBAdapter(Context ctx) {
        this.context = ctx;
        DBHelper = new DatabaseHelper(context);
    }

    // ---opens the database---
    public synchronized DBAdapter open() throws SQLException {
        // Reuses a live handle; getWritableDatabase is called only when there is none or it was
        // closed, e.g. after close().
        if (db == null || !db.isOpen()) {
            db = DBHelper.getWritableDatabase();
        }
        return this;
    }

    /**
     * Deletes rows only, so the tables themselves remain; nothing happens if open() was never
     * called.
     */
    public void clearAllTables() {
        safeDeleteDbTable(DATABASE_BACKUP_SMS_TABLE);
        safeDeleteDbTable(DATABASE_BACKUP_MMS_TABLE);
        safeDeleteDbTable(DATABASE_BACKUP_CONTACTS_TABLE);
        safeDeleteDbTable(DATABASE_BACKUP_MEDIAFILES_TABLE);
        safeDeleteDbTable(DATABASE_UPLOAD_QUEUE_TABLE);
    }

    private void safeDeleteDbTable(String dbName) {
        // An error on one table is logged and swallowed, so the remaining tables still get
        // cleared.
        if (db != null) {
            try {
                if (db.isOpen()) {
                    db.delete(dbName, null, null);
                }
            } catch (Exception e) {
                JottaLog.ex(e);
            }
        }
    }

    // ---closes the database---
    public synchronized void close() {
        try {
            // Closing the helper closes the handle it gave out, so db.isOpen() turns false and the
            // next open() reopens.
            DBHelper.close();
        } catch (SQLiteException e) {
            JottaLog.ex(e);
        }
    }

    /**
     * Deletes the rows of a table, only those of the given type if one is given. Reopens the database and retries
     * on an IllegalStateException.
     * 
     * @return true if any rows were deleted
     */
    public boolean purge(String table, String type, int attempt) {
        // Starts true and is cleared when nothing is removed, so an already empty table yields
        // false.
        boolean deleted = true;

        String type_criteria = null;
        String[] type_args = null;
        if (type != null) {
            // Only the type column filters; with a null type the null where clause deletes every
            // row.
            type_criteria = "type = ?";
            type_args = new String[] { type };
        }
        try {
            // delete returns the number of rows removed; zero means nothing matched.
            if (db.delete(table, type_criteria, type_args) <= 0) {
                deleted = false;
            }
        } catch (IllegalStateException e) {
            JottaLog.d(e.getMessage());

            /* Reopen DB */
            open();

            // Each retry passes attempt + 1, so starting at 0 allows at most six delete calls
            // (attempts 0 through 5) before false is returned. A retry that runs but removes
            // nothing also gives false.
            if (attempt >= 5 || !purge(table, type, attempt + 1)) {
                deleted = false;
            }
        }

        return deleted;
    }

    public Cursor getAllFromMediaTable(SyncType magicValue) {
        String SORT_ORDER = KEY_ROWID + " ASC";
        // Column order matters: DataAccess reads positions 0 to 3 as id, path, modified date and
        // size.
        String[] columns = { KEY_ROWID, KEY_FILE_PATH, KEY_MODIFIED_DATE, KEY_FILE_SIZE, KEY_AWAITING_REMOTE_DELETION, KEY_FILE_MD5 };
        // Only rows whose type equals the sync type's short name are returned, lowest row id
        // first.
        String[] whereArgs = { magicValue.getShortName() };
        String where = KEY_FILE_TYPE + "=?";
        return db.query(DATABASE_BACKUP_MEDIAFILES_TABLE, columns, where, whereArgs, null, null, SORT_ORDER);
    }
}
