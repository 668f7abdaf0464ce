/*
 * Gives the app one shared entry point to local storage: SD card state, folder sizes, creating and
 * deleting files, the user's home folder, and the backup tables through a single static DBAdapter.
 * The database methods open the adapter, do their work and close it again, so the database is not
 * kept open between these calls. The adapter lives in a static field set by the constructor, or
 * later by getInstance or initializeDatabase when that field is null.
 */
package com.elnebex.android.client.dataaccess;

import android.content.Context;
import android.database.Cursor;
import android.os.Environment;

import com.elnebex.android.client.MyApplicationAbstract;
import com.elnebex.android.client.backup.media.data.MediaFileItemInfo;
import com.elnebex.android.client.communicate.Configuration;
import com.elnebex.android.client.exception.StorageMediaErrorException;
import com.elnebex.android.client.logging.JottaLog;
import com.elnebex.android.client.setting.SettingManager;
import com.elnebex.android.client.sync.SyncType;
import com.elnebex.android.client.utility.Utility;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * @description: Singleton class responsible for data access on local storage.
 */

public class DataAccess {
    private static DataAccess instance = null;
    /**
     * Shared by all instances; rebuilt from the application context when found null.
     */
    private static DBAdapter db;

    public static DataAccess getInstance() {
        // The first call builds the instance, whose constructor also makes the adapter; later
        // calls only rebuild the adapter if it was cleared.
        if (instance == null) {
            instance = new DataAccess();
        } else if (db == null) {
            db = new DBAdapter(MyApplicationAbstract.getAppContext());
        }
        return instance;
    }

    protected DataAccess() {
        db = new DBAdapter(MyApplicationAbstract.getAppContext());
    }

    /**
     * return true if SD Card is mounted. false otherwise
     * 
     */
    public boolean checkSDCardIsMounted() {
        // Compares with MEDIA_MOUNTED alone, so a read-only mount counts as not mounted.
        return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
    }

    /**
     * Sums file lengths recursively, e.g. a folder with a 10-byte file and a subfolder holding a
     * 5-byte file gives 15. listFiles returns null for a non-directory or on an I/O error, which
     * the loop treats as empty, so a plain file passed in yields 0.
     */
    public long getFileSize(File folder) {
        long foldersize = 0;

        File[] filelist = folder.listFiles();
        for (int i = 0; i < (filelist != null ? filelist.length : 0); i++) {
            if (filelist[i].isDirectory()) {
                foldersize += getFileSize(filelist[i]);
            } else {
                foldersize += filelist[i].length();
            }
        }
        return foldersize;
    }

    public void deleteFileByPath(String filePath) {
        File file = new File(filePath);
        if (file.exists()) {
            // Directories are left in place, and the result of delete is ignored.
            if (file.isFile()) {
                file.delete();
            }
        }
    }

    /**
     * Returns the user's home folder on external storage, creating it if missing.
     */
    public File getHomeFolder() {
        // The username is appended to the configured client path, which is then appended to the
        // external storage root.
        String homeFolder = Configuration.INITIAL_CLIENT_PATH + SettingManager.getInstance().getUsername();
        File path = new File(Environment.getExternalStorageDirectory() + homeFolder);
        if (!path.exists()) {
            path.mkdir();
        }
        return path;
    }

    /**
     * Create new file to local storage
     * 
     * @param filePathOnServer
     *            path on the server, converted to the local path
     * @throws IOException
     */
    public File createLocalFile(String filePathOnServer) throws IOException, StorageMediaErrorException {
        // The server path is first mapped to a local path; splitting on '/' yields the folder
        // names followed by the file name, and the loop stops one short to skip the file name.
        String filePath = Utility.convertServer2LocalFolder(filePathOnServer);
        String[] filePathFolders = filePath.split("/");
        String reconstructPath = "/";
        /* create all directories in path */
        for (int i = 0; i < filePathFolders.length - 1; i++) {
            reconstructPath += filePathFolders[i];
            File file = new File(reconstructPath);
            if (!file.exists()) {
                // A false result from mkdir is accepted as long as the directory exists
                // afterwards.
                boolean success = file.mkdir();
                // Another download may have made the same folder just now.
                if (!success && !file.isDirectory()) throw new IOException("Could not create dir! file path:" + file.getAbsolutePath());
            }
            reconstructPath += "/";
        }
        File file = new File(filePath);
        if (!file.exists()) {
            boolean newfile = false;
            try {
                newfile = file.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
                throw new IOException("Could not create file!");
            }
            if (!newfile) {
                throw new IOException("Could not create file!");
            }

        } else {
            // An existing file is deleted and recreated so the caller always gets an empty file;
            // if either step fails, an IOException is thrown.
            boolean success = file.delete();
            if (!success) throw new IOException("Could not delete file!");
            if (!file.createNewFile()) throw new IOException("Could not create file!");
        }
        return file;
    }

    /**
     * Create DBAdapter object for access SQLite database
     * 
     * @param context
     */
    public void initializeDatabase(Context context) {
        // An existing adapter is kept, so the given context is used only when none has been made
        // yet.
        if (db == null) {
            db = new DBAdapter(context);
        }
    }

    public void clearAllTables() {
        // Opens before the delete because DBAdapter.clearAllTables does nothing on a null or
        // closed handle.
        db.open();
        db.clearAllTables();
        db.close();
    }

    /**
     * Reads all rows of the given type from the media files table.
     */
    public ArrayList<MediaFileItemInfo> getAllFromMediaTableAsList(SyncType magicValue) {
        ArrayList<MediaFileItemInfo> result = new ArrayList<MediaFileItemInfo>();
        db.open();
        try {
            Cursor cursor = db.getAllFromMediaTable(magicValue);
            // moveToFirst is false on an empty result, which leaves the list empty.
            if (cursor.moveToFirst()) {
                do {
                    MediaFileItemInfo file = new MediaFileItemInfo();
                    // These indexes follow the column list in DBAdapter.getAllFromMediaTable; its
                    // last two columns are not read.
                    file.id = cursor.getString(0);
                    file.localPath = cursor.getString(1);
                    file.modifiedDate = cursor.getLong(2);
                    file.fileSize = cursor.getLong(3);
                    file.syncType = magicValue;
                    result.add(file);
                } while (cursor.moveToNext());
            }
            cursor.close();
        } catch (Exception e) {
            // A failure is only logged, and the rows read before it are still returned.
            JottaLog.d(e.getMessage());
        }
        db.close();
        return result;
    }

    /**
     * 
     * @param table
     * @param engineHash
     *            the type whose rows are deleted, or null for all rows
     * @return true if any rows were deleted
     */
    public boolean purgeBackupTable(String table, String engineHash) {
        boolean isEmpty = true;
        db.open();
        // Holds purge's result, which is true only when rows were deleted.
        isEmpty = db.purge(table, engineHash, 0);
        db.close();
        return isEmpty;
    }
}
