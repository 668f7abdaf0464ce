/*
 * Checks that a restore cannot start while the sync service runs: with a backed-up phone and
 * Contacts ticked on the restore screen, the service is started and the restore button then shows
 * a dialog that blocks the restore.
 */
package com.elnebex.android.client.restore;

import android.content.Intent;

import com.elnebex.android.client.R;
import com.elnebex.android.client.host.AppHost;
import com.elnebex.android.client.sync.SyncronizeService2;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertTrue;

public class RestoreBlockedTest extends RestoreTestCase {

    @Test
    public void aRunningBackupBlocksARestore() throws Exception {
        backedUpPhone();
        openRestoreScreen(logIn("anna", "secret123"));
        tick("Contacts");
        // runService starts the sync service through AppHost before the restore button is pressed.
        AppHost.runService(new Intent(RuntimeEnvironment.getApplication(), SyncronizeService2.class));
        AppHost.top();

        click(R.id.perform_restore_button);
        // The dialog text is passed as the assertion's message, so a failure shows what the dialog
        // said instead.
        assertTrue(dialogText(), dialogText().contains("A restore can start when the backup is done"));
    }
}
