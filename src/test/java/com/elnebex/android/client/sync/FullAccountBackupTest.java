/*
 * Checks that a backup into an account with a capacity of only 10 bytes stops cleanly. Switching
 * on image backup ends on the main screen with the out-of-space dialog, and image backup is turned
 * off. No upload jobs remain, and the image never reaches the server.
 */
package com.elnebex.android.client.sync;

import android.app.Activity;
import android.provider.MediaStore;

import com.elnebex.android.client.JottaBackupPreferenceManager;
import com.elnebex.android.client.host.AppHost;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

public class FullAccountBackupTest extends BackupTestCase {

    @Test
    public void aFullAccountStopsBackupAndAsksForMoreSpace() throws Exception {
        server.account("anna").capacity = 10;
        media(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "DCIM/Camera/IMG_1.jpg", 1600000000L);
        Activity backup = openBackupScreen();
        toggle(backup, "Images");

        waitFor(() -> AppHost.top() instanceof com.elnebex.android.client.main.MainActivity && dialogText().contains("No more space"));
        assertFalse(JottaBackupPreferenceManager.isAutoStore(SyncType.IMAGE));
        assertFalse(UploadQueueProducerService.hasJobs());
        // Exactly one upload is tried before the app gives up.
        assertEquals(1, uploads());
        assertFalse(server.state().entries.containsKey("/anna/robolectric/Camera uploads/IMG_1.jpg"));
    }
}
