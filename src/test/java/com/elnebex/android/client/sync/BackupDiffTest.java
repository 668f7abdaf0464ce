/*
 * Checks three things: a photo is uploaded once with its exact bytes, and a second pass over the
 * unchanged photo makes a checksum request but no upload. After the Images switch is turned off, a
 * new photo is not uploaded.
 */
package com.elnebex.android.client.sync;

import android.app.Activity;
import android.provider.MediaStore;

import com.elnebex.android.client.JottaBackupPreferenceManager;
import com.elnebex.android.client.host.AppHost;

import org.junit.Test;

import java.nio.file.Files;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

public class BackupDiffTest extends BackupTestCase {

    @Test
    public void photosAreUploadedOnceAndTurningTheTypeOffStopsIt() throws Exception {
        byte[] photo = media(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "DCIM/Camera/IMG_1.jpg", 1600000000L);
        Activity backup = openBackupScreen();
        toggle(backup, "Images");
        waitFor(() -> uploads() == 1);
        assertArrayEquals(photo, Files.readAllBytes(server.blobOf("/anna/robolectric/Camera uploads/IMG_1.jpg").toPath()));

        SyncQueueNotifierService.notifyDataTypeChanged(SyncType.IMAGE);
        // Done when exactly one jwchecksum request has been seen and both services are idle, so
        // the upload count below is final.
        waitFor(() -> server.requests.stream().filter(r -> r.contains("jwchecksum")).count() == 1
                && !UploadQueueProducerService.isServiceRunning() && !SyncronizeService2.isServiceRunning());
        assertEquals(1, uploads());

        toggle(backup, "Images");
        waitFor(() -> !JottaBackupPreferenceManager.isAutoStore(SyncType.IMAGE));
        media(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "DCIM/Camera/IMG_2.jpg", 1600000100L);
        SyncQueueNotifierService.notifyDataTypeChanged(SyncType.IMAGE);
        AppHost.top();
        assertEquals(1, uploads());
    }
}
