/*
 * Checks that a device with no files left is still listed with empty rows, on the first visit and
 * again after leaving and coming back.
 */
package com.elnebex.android.client.restore;

import android.app.Activity;

import com.elnebex.android.client.host.AppHost;

import org.junit.Test;

public class RestoreCountTest extends RestoreTestCase {

    @Test
    public void aDeviceWhoseCountsAllFailIsListedEachTime() throws Exception {
        backedUpPhone();
        // Removes every file under the device but keeps its device entry.
        server.state().entries.keySet().removeIf(path -> path.startsWith(DEVICE));
        Activity main = logIn("anna", "secret123");

        Activity restore = openRestoreScreen(main);
        waitFor(() -> rows().contains("Contacts\nNo files to back up"));
        restore.onBackPressed();
        // Closes the screen left on top, so the second visit starts again from the main screen's
        // drawer.
        AppHost.top().finish();

        openRestoreScreen(main);
        waitFor(() -> rows().contains("Contacts\nNo files to back up"));
    }
}
