/*
 * Persists app settings, login credentials, session identifiers, service links and storage figures
 * in the default SharedPreferences, each exposed through typed getters and setters keyed by the
 * constants below. Each single-value setter opens an editor, writes one value and calls apply, so
 * reads through the same preferences see the new value at once while the disk write happens later.
 * Getters supply a default when a key is absent. Storage figures combine the stored server numbers
 * with live measurements of external storage and of the folder that DataAccess returns, and they
 * are measured again on each call. getInstance returns a lazily created shared instance, and the
 * static helpers read through it.
 */
package com.elnebex.android.client.setting;

import android.content.SharedPreferences;
import android.os.Environment;
import android.os.StatFs;
import android.preference.PreferenceManager;

import com.elnebex.android.client.MyApplicationAbstract;
import com.elnebex.android.client.dataaccess.DataAccess;

import java.io.File;

public class SettingManager {

    /**
     * Read with a default of true, so a fresh install counts as a first startup until false is
     * written.
     */
    private static final String FIRST_TIME_STARTUP = "FIRST_TIME_STARTUP";

    private static final String AUTO_BACKUP_WIFI = "AUTO_BACKUP_WIFI";
    private static final String AUTO_BACKUP_3G = "AUTO_BACKUP_3G";
    private static final String SHOW_NOTIFICATIONS = "SHOW_NOTIFICATIONS";
    private static final String NO_SYNC_ON_3G_WARN_DIALOG = "NO_SYNC_ON_3G_WARN_DIALOG";

    /**
     * These key strings are the names under which values are already saved, so renaming one makes
     * earlier stored values unreachable.
     */
    private static final String USER_NAME = "jotta_user_name";
    private static final String LAST_USER_NAME = "jotta_last_user_name";

    private static final String PASSWORD = "jotta_password";
    private static final String SERVER_CAPACITY = "jotta_capacity";
    private static final String SERVER_USAGE = "jotta_usage";
    private static final String MAX_DEVICES = "max_mobile_devices";

    private static final String SID_PREFERENCE = "SID";
    private static final String CID_PREFERENCE = "CID";
    private static final String DEVICE_NAME_PREFERENCE = "DEVICE_NAME";
    private static final String DEVICE_IS_INITED_PREFERENCE = "DEVICE_IS_INITED_PREFERENCE";

    private static final String FACEBOOK_LINK = "FACEBOOK_LINK";
    private static final String FAQ_LINK = "FAQ_LINK";
    private static final String SUPPORT_LINK = "SUPPORT_LINK";
    private static final String HOMEPAGE_LINK = "HOMEPAGE_LINK";
    private static final String FORUM_LINK = "FORUM_LINK";
    private static final String UPGRADE_LINK = "UPGRADE_LINK";

    private static final String LOCAL_STORAGE_CAPACITY = "local_capacity";

    /**
     * Opened from the application context, so MyApplicationAbstract.getAppContext() must return a
     * context before the first instance is built.
     */
    private SharedPreferences prefs;

    /**
     * Created on the first getInstance call. The constructor is public, so other instances can
     * exist, and they all read the same default preferences.
     */
    private static SettingManager instance;

    public SettingManager() {
        prefs = PreferenceManager.getDefaultSharedPreferences(MyApplicationAbstract.getAppContext());
    }

    public static SettingManager getInstance() {
        if (instance == null) {
            instance = new SettingManager();
        }
        return instance;
    }

    public boolean isFirstStartup() {
        return prefs.getBoolean(FIRST_TIME_STARTUP, true);
    }

    public void setFirstStartup(boolean newValue) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(FIRST_TIME_STARTUP, newValue);
        editor.apply();
    }

    public boolean hasShownNo3GSyncDialog() {
        return prefs.getBoolean(NO_SYNC_ON_3G_WARN_DIALOG, false);
    }

    public void setHasShownNo3GSyncDialog(boolean newValue) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(NO_SYNC_ON_3G_WARN_DIALOG, newValue);
        editor.apply();
    }

    void setAutoBackup3g(boolean value) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(AUTO_BACKUP_3G, value);
        editor.apply();
    }

    public boolean getAutoBackup3g() {
        return prefs.getBoolean(AUTO_BACKUP_3G, false);
    }

    void setAutoBackupWifi(boolean value) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(AUTO_BACKUP_WIFI, value);
        editor.apply();
    }

    public boolean showNotification() {
        return prefs.getBoolean(SHOW_NOTIFICATIONS, true);
    }

    void setShowNotification(boolean value) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(SHOW_NOTIFICATIONS, value);
        editor.apply();
    }

    /**
     * The Wi-Fi default is true, while the mobile-data default in getAutoBackup3g is false.
     */
    public boolean getAutoBackupWifi() {
        return prefs.getBoolean(AUTO_BACKUP_WIFI, true);
    }

    public void setUsername(String username) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(USER_NAME, username);
        editor.apply();
    }

    public String getUsername() {
        return prefs.getString(USER_NAME, "");
    }

    private void setPreviousUsername(String username) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(LAST_USER_NAME, username);
        editor.apply();
    }

    public String getPreviousUsername() {
        return prefs.getString(LAST_USER_NAME, "");
    }

    public void setSID(String sid) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(SID_PREFERENCE, sid);
        editor.apply();
    }

    public String getSID() {
        // This returns null until a SID is stored. The username and password getters return an
        // empty string instead.
        return prefs.getString(SID_PREFERENCE, null);
    }

    public void setCID(String cid) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(CID_PREFERENCE, cid);
        editor.apply();
    }

    public void setDeviceName(String deviceName) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(DEVICE_NAME_PREFERENCE, deviceName);
        editor.apply();
    }

    public String getDeviceName() {
        return prefs.getString(DEVICE_NAME_PREFERENCE, null);
    }

    /**
     * The Boolean parameter is unboxed for putBoolean, so it must not be null.
     */
    public void setCurrentDeviceInited(Boolean aBoolean) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(DEVICE_IS_INITED_PREFERENCE, aBoolean);
        editor.apply();
    }

    public void setPassword(String password) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(PASSWORD, password);
        editor.apply();
    }

    public String getPassword() {
        return prefs.getString(PASSWORD, "");
    }

    public void setFacebookLink(String link) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(FACEBOOK_LINK, link);
        editor.apply();
    }

    String getFacebookLink() {
        return prefs.getString(FACEBOOK_LINK, "");
    }

    public void setFaqLink(String link) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(FAQ_LINK, link);
        editor.apply();
    }

    String getFaqLink() {
        return prefs.getString(FAQ_LINK, "");
    }

    public void setSupportLink(String link) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(SUPPORT_LINK, link);
        editor.apply();
    }

    String getSupportLink() {
        return prefs.getString(SUPPORT_LINK, "");
    }

    public void setHomePageLink(String link) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(HOMEPAGE_LINK, link);
        editor.apply();
    }

    String getHomePageLink() {
        return prefs.getString(HOMEPAGE_LINK, "");
    }

    public void setUpgradeLink(String link) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(UPGRADE_LINK, link);
        editor.apply();
    }

    public String getUpgradeLink() {
        return prefs.getString(UPGRADE_LINK, "");
    }

    public void setForumLink(String link) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(FORUM_LINK, link);
        editor.apply();
    }

    String getForumLink() {
        return prefs.getString(FORUM_LINK, "");
    }

    public long getServerUsage() {
        return prefs.getLong(SERVER_USAGE, 0);
    }

    public void setServerUsage(long value) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong(SERVER_USAGE, value);
        editor.apply();
    }

    public long getMaxDevices() {
        return prefs.getLong(MAX_DEVICES, 0);
    }

    public void setMaxDevices(long value) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong(MAX_DEVICES, value);
        editor.apply();
    }

    public void setServerCapacity(long value) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong(SERVER_CAPACITY, value);
        editor.apply();
    }

    public long getServerCapacity() {
        return prefs.getLong(SERVER_CAPACITY, 0);
    }

    /**
     * Returns -1 only when the stored capacity is -1. Otherwise it returns capacity minus usage,
     * floored at 0. For example, capacity 100 and usage 120 give 0. An unset capacity reads as 0,
     * which also gives 0 rather than -1.
     */
    long getServerFreeSpace() {
        long freeSpace = -1;
        if (getServerCapacity() != -1) {
            freeSpace = getServerCapacity() - getServerUsage();
            if (freeSpace < 0) {
                freeSpace = 0;
            }
        }
        return freeSpace;
    }

    /**
     * Returns 0 unless external storage is mounted and the home folder exists. Otherwise it
     * returns the size that DataAccess reports for that folder.
     */
    long getLocalUsage() {
        if (DataAccess.getInstance().checkSDCardIsMounted()) {
            File dir = DataAccess.getInstance().getHomeFolder();
            if (dir.exists()) {
                return DataAccess.getInstance().getFileSize(dir);
            }
        }
        return 0;
    }

    void setLocalStorageCapacity(long value) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong(LOCAL_STORAGE_CAPACITY, value);
        editor.apply();
    }

    long getLocalStorageCapacity() {

        // When nothing is stored, the limit defaults to the maximum size. Any value is then
        // clamped between the current local usage and that maximum. For example, a stored 5 with
        // usage 6 returns 6, and a stored 50 with a maximum of 20 returns 20. Both bounds are
        // measured again at each comparison.
        long settingStorageSize = prefs.getLong(LOCAL_STORAGE_CAPACITY, getMaxSizeOfStorage());
        if (settingStorageSize < getLocalUsage()) {
            settingStorageSize = getLocalUsage();
        } else if (settingStorageSize > getMaxSizeOfStorage()) {
            settingStorageSize = getMaxSizeOfStorage();
        }

        return settingStorageSize;
    }

    long getMaxSizeOfStorage() {
        StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
        // Both operands are cast to long before multiplying, so a large card cannot overflow int.
        // For example, 4096-byte blocks times 1,000,000 available blocks is about 4.1 billion
        // bytes.
        long sdFreeSpace = (long) stat.getBlockSize() * (long) stat.getAvailableBlocks();
        // Adds the space the home folder already uses, so the maximum is what the folder could
        // grow to if all free space went to it.
        return getLocalUsage() + sdFreeSpace;
    }

    public long getLocalFreeSpace() {
        // The capacity is clamped to at least the usage measured inside getLocalStorageCapacity,
        // so the result is normally 0 or more. Usage is measured again here, though.
        return getLocalStorageCapacity() - getLocalUsage();
    }

    /**
     * The two values are written as two separate apply calls, username first.
     */
    public void setUserInfo(String username, String password) {
        setUsername(username);
        setPassword(password);
    }

    /**
     * Returns true only when both the stored username and the stored password are non-empty. The
     * values are read through the shared instance, not through this object.
     */
    public boolean hasUsernameAndPassword() {
         if(getInstance().getPassword() != null) {
            if(getInstance().getUsername() != null) {
                if(!getInstance().getUsername().isEmpty()) {
                    if(!getInstance().getPassword().isEmpty()) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Copies the current username into the last-user key, so it should run after setUsername has
     * stored the logged-in name.
     */
    public void updateLastUserLoggedIn() {
        setPreviousUsername(getUsername());
    }

    /**
     * A null argument gives false. The comparison is a case-sensitive equals against the shared
     * instance's username. Because an unset username reads as an empty string, passing "" returns
     * true when no user is stored.
     */
    public static boolean isCurrentUser(String username) {
        if (username != null) {
            if(username.equals(SettingManager.getInstance().getUsername()))
                return true;
        }
        return false;
    }
}
