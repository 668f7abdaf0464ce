/*
 * Checks the backup screen's row counts before and after turning on Images with two seeded photos,
 * and that a notification titled Done follows. SMS reads No files to back up because no message
 * was seeded.
 */
package com.elnebex.android.client.sync;

import android.app.Activity;
import android.app.NotificationManager;
import android.provider.MediaStore;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

public class BackupStatusTest extends BackupTestCase {

    @Test
    public void rowsCountTheUploadsAndANotificationSaysDone() throws Exception {
        media(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "DCIM/Camera/IMG_1.jpg", 1600000000L);
        media(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "DCIM/Camera/IMG_2.jpg", 1600000100L);
        Activity backup = openBackupScreen();
        // Before any switch is on, no photo counts as uploaded.
        waitFor(() -> row(backup, "Images").contains("0 of 2 images") && row(backup, "SMS").contains("No files to back up"));

        toggle(backup, "Images");
        // The count moves from 0 of 2 to 2 of 2 once both photos are up.
        waitFor(() -> row(backup, "Images").contains("2 of 2 images"));
        NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(android.content.Context.NOTIFICATION_SERVICE);
        waitFor(() -> shadowOf(notifications).getAllNotifications().stream()
                .anyMatch(n -> "Done".equals(n.extras.getString(android.app.Notification.EXTRA_TITLE))));
    }
}
