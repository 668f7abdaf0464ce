package com.elnebex.android.client.sync;

import android.app.Activity;
import android.net.ConnectivityManager;
import android.provider.MediaStore;

import com.elnebex.android.client.host.AppHost;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;

public class AutomaticBackupTest extends BackupTestCase {

    @Test
    public void newPhotosAndANetworkChangeStartARunAsTheSettingsAllow() throws Exception {
        media(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "DCIM/Camera/IMG_1.jpg", 1600000000L);
        Activity backup = openBackupScreen();
        toggle(backup, "Images");
        waitFor(() -> uploads() == 1);

        media(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "DCIM/Camera/IMG_2.jpg", 1600000100L);
        waitFor(() -> uploads() == 2);

        network(ConnectivityManager.TYPE_MOBILE);
        media(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "DCIM/Camera/IMG_3.jpg", 1600000200L);
        AppHost.top();
        Thread.sleep(3000);
        AppHost.top();
        assertEquals(2, uploads());

        android.preference.PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("AUTO_BACKUP_3G", true).commit();
        network(ConnectivityManager.TYPE_MOBILE);
        waitFor(() -> uploads() == 3);
    }
}
