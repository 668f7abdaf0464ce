/*
 * Checks that an account locked while backup is being set up makes the app give up. Once image
 * backup is switched on, the app lands on onboarding and shows a locked-account toast. It also
 * turns image backup off and posts an Account locked notification. The lock is set after the
 * backup screen opens, so sign-in and that screen still succeed.
 */
package com.elnebex.android.client.sync;

import android.app.Activity;
import android.app.NotificationManager;
import android.provider.MediaStore;

import com.elnebex.android.client.JottaBackupPreferenceManager;
import com.elnebex.android.client.host.AppHost;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class LockedAccountBackupTest extends BackupTestCase {

    @Test
    public void aLockedAccountStopsBackupAndLogsOut() throws Exception {
        media(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "DCIM/Camera/IMG_1.jpg", 1600000000L);
        Activity backup = openBackupScreen();
        server.account("anna").locked = true;
        toggle(backup, "Images");

        waitFor(() -> AppHost.top() instanceof com.elnebex.android.client.onboarding.OnboardingActivity);
        assertEquals("Your account is locked", ShadowToast.getTextOfLatestToast());
        assertFalse(JottaBackupPreferenceManager.isAutoStore(SyncType.IMAGE));
        NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(android.content.Context.NOTIFICATION_SERVICE);
        // Notifications are read through Robolectric's shadow of the system service and matched by
        // their title extra, so other notifications posted meanwhile do not affect the result.
        assertTrue(shadowOf(notifications).getAllNotifications().stream()
                .anyMatch(n -> "Account locked".equals(n.extras.getString(android.app.Notification.EXTRA_TITLE))));
    }
}
