/*
 * Checks when backup runs without the user. A new photo is uploaded on the starting network but
 * waits in the queue on mobile data. It goes up once 3G backup is allowed and the network change
 * is broadcast again.
 */
package com.elnebex.android.client.sync;

import android.app.Activity;
import android.net.ConnectivityManager;
import android.provider.MediaStore;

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

        // Switches to mobile data while 3G backup is not enabled.
        network(ConnectivityManager.TYPE_MOBILE);
        media(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "DCIM/Camera/IMG_3.jpg", 1600000200L);
        // The new photo waits in the queue, and no upload runs on mobile data.
        waitFor(() -> UploadQueueProducerService.hasJobs() && !UploadQueueProducerService.isServiceRunning()
                && !SyncronizeService2.isServiceRunning());
        assertEquals(2, uploads());

        // commit writes synchronously, so the setting is in place before the broadcast below.
        android.preference.PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("AUTO_BACKUP_3G", true).commit();
        network(ConnectivityManager.TYPE_MOBILE);
        waitFor(() -> uploads() == 3);
    }
}
