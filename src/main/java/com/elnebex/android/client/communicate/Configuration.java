/*
 * Holds the app-wide constants for the cloud service (API and upload URLs, host names, ports, path
 * fragments, query strings and the preferences file name) together with mutable static state that
 * other classes read and write. prepareConfiguration stores the SharedPreferences handle and must
 * run first. Sync state is kept as the current SyncAction, where null means idle and isSyncing and
 * isRestoring are derived from it. Separate fields hold the application mode, the restore-cancel
 * flag, the restore device name and the sync-done alert flag. The date-format getters return a new
 * formatter on each call.
 */
package com.elnebex.android.client.communicate;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;

import com.elnebex.android.client.setting.ModeOfApplication;
import com.elnebex.android.client.sync.SyncAction;
import com.elnebex.android.client.sync.SyncTaskInfo;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Jotta constants / settings holding class
 */
public final class Configuration {

    public static final String USER_API_URL = "https://jfs.cloudstore.example/api2/rest/mobile";
    public static final String INITIAL_SERVER_PATH = "https://jfs.cloudstore.example/jfs/";
    public static final String INITIAL_SERVER_PATH2 = "https://jfs.cloudstore.example/jfs";
    public static final String HTTPS_WWW_ELNEBEX_COM_REST_INFO = "https://jfs.cloudstore.example/rest/info/";
    public static final String HTTPS_WWW_ELNEBEX_COM_REST_TOKEN = "https://jfs.cloudstore.example/rest/token/";
    public static String INITIAL_CLIENT_PATH = "/Elnebex/";
    /**
     * Built once at class load from INITIAL_CLIENT_PATH ("/Elnebex/temp/"), so assigning
     * INITIAL_CLIENT_PATH later does not change it.
     */
    public static String TEMP_PATH = INITIAL_CLIENT_PATH + "temp/";

    public static final String APPNAME_PLACE_HOLDER_STRING = "[APPNAME]";

    public static final String CREATE_TOKEN = "/createToken";

    public static final String PREFS_NAME = "JottaPrefsFile";

    public static final String HTTPS_SCHEME = "https";
    public static final int HTTPS_PORT = 443;

    public static final String SERVER_HOST = "jfs.cloudstore.example";

    public static final String SERVER_HOST_DOWNLOAD = "www.cloudstore.example";

    public static final String SERVER_HOST_UPLOAD = "up.cloudstore.example";

    public static final int DEVELOPER_SERVER_HOST_PORT = 443;

    public static final String JOTTA_DEVICE_TYPE = "JOTTA";
    public static final String JOTTA_DEVICE = "Jotta";

    public static final String NET_ERROR_NO_CONNECTION = "NET_ERROR_NO_CONNECTION";

    public static final String SERVER_ERROR_MESSAGE_KEY = "SERVER_ERROR_MESSAGE_KEY";

    public static final String ARCHIVE_NAME = "Archive";
    /**
     * Resolves to "/Jotta/Archive".
     */
    public static final String JOTTA_ARCHIVE_PATH = "/Jotta/" + ARCHIVE_NAME;

    public static final String THUMBS_CACHE_DIR = "thumbs_cache";

    public static final String DEFAULT_TAG = "JOTTA";

    /**
     * Relative resource names with their query strings, for example the trash listing sorted by
     * deletion with at most 50 entries, and recent files sorted by update time, newest first, 25
     * from the start.
     */
    public static final String TRASH = "Trash?sort=deleted&max=50&web=true";
    public static final String SHARED_FILES = "Links";
    public static final String SHARED_FOLDERS = "SharedFolders";
    public static final String RECENT_FILES = "Latest?sort=updated&asc=false&first=0&max=25&web=true";

    public static final String LINKS_BY_USERNAME = "linksByUsername/";
    public static final String SLASH = "/";

    public static final String SYNC_FOLDER = "Sync";

    // Default SMS application package
    public static String defaultSMSApp;

    public final static int TOTAL_SYNC_TASKS = 6;


    /**
     * Null until prepareConfiguration runs. It is volatile so that a handle set on one thread is
     * seen by the others.
     */
    private static volatile SharedPreferences references = null;


    /**
     * Null unless it is assigned elsewhere, since no setter for it appears in this class.
     */
    private static volatile Resources res = null;


    /**
     * Returns a fresh instance per call because SimpleDateFormat keeps internal state and is not
     * thread-safe. The Z pattern writes a numeric zone offset such as +0100.
     */
    public static SimpleDateFormat getISO8601() {
        return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.ENGLISH);
    }

    /**
     * Writes 'Z' as a literal character, so the output is only correct because the time zone is
     * forced to UTC on the next line.
     */
    public static SimpleDateFormat getISO8601UTC() {
        SimpleDateFormat utcFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.ENGLISH);
        utcFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        return utcFormat;
    }

    // Mode of application
    private static volatile ModeOfApplication modeOfApplication = ModeOfApplication.FULL_OPTION;

    // Whether the next sync complete alert may be shown
    private static volatile boolean syncDoneAlertShowNext = false;

    /**
     * Must run before any preference is read.
     */
    public static void prepareConfiguration(Context context) {
        // MODE_PRIVATE keeps the preferences file readable only by this app.
        Configuration.setReferences(context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE));
    }

    private static void setReferences(SharedPreferences references) {
        Configuration.references = references;
    }

    public static void setModeOfApplication(ModeOfApplication modeOfApplication) {
        Configuration.modeOfApplication = modeOfApplication;
    }

    public static ModeOfApplication getModeOfApplication() {
        return modeOfApplication;
    }


    private static volatile SyncAction currentSyncAction = null;

    /**
     * The write is synchronized, but readers rely only on the volatile field. Passing null marks
     * the app as not syncing.
     */
    public static synchronized void setSyncing(SyncAction type) {
        currentSyncAction = type;
    }

    public static boolean isSyncing() {
        return currentSyncAction != null;
    }

    public static boolean isRestoring(){
        // The null check comes first, so the call cannot fail while the app is idle.
        return currentSyncAction != null && currentSyncAction.equals(SyncAction.RESTORE);
    }

    public static SyncAction getCurrentSyncAction() {
        return currentSyncAction;
    }

    //restore task related
    private static boolean cancelRestore = false;
    private static HashMap<String, ArrayList<SyncTaskInfo>> restoreTaskMap = new HashMap<String, ArrayList<SyncTaskInfo>>();
    private static String currentOngoingTaskListKey = null;
    private static String currentRestoreDeviceName = null;

    /**
     * The argument is stored as the restore-cancel flag that isCanceledRestore returns. The field
     * is a plain, non-volatile static.
     */
    public static void setCancelRestore(boolean cancelServiceLoop) {
        cancelRestore = cancelServiceLoop;
    }

    public static boolean isCanceledRestore() {
        return cancelRestore;
    }


    public static String getCurrentRestoreDeviceName() {
        return currentRestoreDeviceName;
    }

    public static void setCurrentRestoreDeviceName(String currentRestoreDeviceName) {
        Configuration.currentRestoreDeviceName = currentRestoreDeviceName;
    }


    public static void setShowSyncDoneAlertNext(boolean showSyncDoneAlertNext) {
        syncDoneAlertShowNext = showSyncDoneAlertNext;
    }


}
