/*
 * Builds server paths from the current username in SettingManager. userHome is "/" plus the
 * username, and each named folder sits under a fixed virtual segment, e.g. user "u" and "Sync"
 * give "/u/Jotta/Sync".
 */
package com.elnebex.android.client.main;

import com.elnebex.android.client.setting.SettingManager;

public class ServerPath {

    public static String userHome() {
        SettingManager settingManager = SettingManager.getInstance();
        String username = settingManager.getUsername();

        return "/" + username;
    }

    public static String virtualPath(String folder) {
        return userHome() + "/Jotta/" + folder;
    }

    public static String syncFolder() {
        return virtualPath("Sync");
    }
    public static String archive() {
        return virtualPath("Archive");
    }
    public static String sharedFolders() {
        return virtualPath("SharedFolders");
    }

    public static String trash() {
        return virtualPath("Trash?sort=deleted&max=50&web=true");
    }
}
