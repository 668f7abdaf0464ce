/*
 * Checks that the app avoids uploading bytes the server already has. IMG_1's content already
 * exists in the Sync folder, and IMG_2 lies in the trash at its own backup path. After image
 * backup starts, IMG_1 must appear as a copy with the same md5, made by a request carrying cpr=
 * for the existing file. IMG_2 must come back with its deleted mark cleared, and nothing is
 * uploaded.
 */
package com.elnebex.android.client.sync;

import android.app.Activity;
import android.provider.MediaStore;

import cloudserver.CloudServer;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class UploadCheckTest extends BackupTestCase {

    @Test
    public void contentTheServerHasIsCopiedOrTakenBackFromTheTrash() throws Exception {
        byte[] known = media(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "DCIM/Camera/IMG_1.jpg", 1600000000L);
        byte[] trashed = media(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "DCIM/Camera/IMG_2.jpg", 1600000100L);
        server.putFile("/anna/Jotta/Sync/holiday.jpg", known, 1000);
        Activity backup = openBackupScreen();
        // Setting deleted on the returned entry marks the file as trashed while its path and md5
        // stay in place.
        server.putFile("/anna/robolectric/Camera uploads/IMG_2.jpg", trashed, 1000).deleted = 1L;
        toggle(backup, "Images");

        waitFor(() -> server.state().entries.containsKey("/anna/robolectric/Camera uploads/IMG_1.jpg")
                && server.state().entries.get("/anna/robolectric/Camera uploads/IMG_2.jpg").deleted == null);
        CloudServer.Entry copy = server.state().entries.get("/anna/robolectric/Camera uploads/IMG_1.jpg");
        assertEquals(server.state().entries.get("/anna/Jotta/Sync/holiday.jpg").md5, copy.md5);
        assertEquals(0, uploads());
        assertTrue(server.requests.stream().anyMatch(r -> r.contains("cpr=/anna/Jotta/Sync/holiday.jpg")));
    }
}
