/*
 * Starts a restore of 59 slowed-down photo downloads and presses the restore button again as soon
 * as the first download request arrives. It then checks that the run stops: the screen finishes,
 * syncing is off, not every photo was fetched, and a notification titled Stopped appears.
 */
package com.elnebex.android.client.restore;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;

import com.elnebex.android.client.R;
import com.elnebex.android.client.communicate.Configuration;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class RestoreCancelTest extends RestoreTestCase {

    @Test
    public void cancelStopsARunningRestore() throws Exception {
        backedUpPhone();
        // Adds IMG_3 to IMG_59, 57 photos, so with the two from backedUpPhone there are 59 to
        // fetch.
        for (int i = 3; i < 60; i++) {
            server.putFile(DEVICE + "Camera uploads/IMG_" + i + ".jpg", new byte[2000], 1000);
        }
        server.downloadDelayMillis = 200;
        Activity restore = openRestoreScreen(logIn("anna", "secret123"));
        tick("Camera uploads");
        click(R.id.perform_restore_button);
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> server.requests.stream().anyMatch(r -> r.contains("mode=bin")));

        // Pressed while a run is going, the same button stops it.
        click(R.id.perform_restore_button);
        waitFor(restore::isFinishing);
        assertFalse(Configuration.isSyncing());
        // Fewer than 59 downloads shows that the stop cut the run short.
        assertTrue(server.requests.stream().filter(r -> r.contains("mode=bin")).count() < 59);
        NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        waitFor(() -> shadowOf(notifications).getAllNotifications().stream()
                .anyMatch(n -> "Stopped".equals(n.extras.getString(Notification.EXTRA_TITLE))));
    }
}
