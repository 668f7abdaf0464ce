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
import static org.robolectric.Shadows.shadowOf;

public class RestoreCancelTest extends RestoreTestCase {

    @Test
    public void cancelStopsARunningRestore() throws Exception {
        backedUpPhone();
        Activity restore = openRestoreScreen(logIn("anna", "secret123"));
        tick("Camera uploads");
        click(R.id.perform_restore_button);
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);

        click(R.id.perform_restore_button);
        waitFor(restore::isFinishing);
        assertFalse(Configuration.isSyncing());
        NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        waitFor(() -> shadowOf(notifications).getAllNotifications().stream()
                .anyMatch(n -> "Stopped".equals(n.extras.getString(Notification.EXTRA_TITLE))));
    }
}
