package com.elnebex.android.client.sync;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.elnebex.android.client.AppTestCase;
import com.elnebex.android.client.R;
import com.elnebex.android.client.activity.WizardActivity;
import com.elnebex.android.client.host.AppHost;
import com.elnebex.android.client.setting.SettingManager;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class BackupTest extends AppTestCase {

    private ContentResolver phone;

    @Before
    public void permissions() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS,
                Manifest.permission.READ_SMS);
        phone = RuntimeEnvironment.getApplication().getContentResolver();
    }

    @Test
    public void photosAreBackedUpOnceUnderCameraUploads() throws Exception {
        byte[] one = media(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "DCIM/Camera/IMG_1.jpg", 1600000000L);
        media(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "DCIM/Camera/IMG_2.jpg", 1600000100L);

        Activity backup = openBackupScreen();
        toggle(backup, "Images");

        waitFor(() -> server.state().entries.containsKey("/anna/robolectric/Camera uploads/IMG_2.jpg")
                && server.state().entries.containsKey("/anna/robolectric/Camera uploads/IMG_1.jpg"));
        assertEquals(CloudServerFiles.md5(one), server.state().entries.get("/anna/robolectric/Camera uploads/IMG_1.jpg").md5);
    }

    private byte[] media(Uri collection, String path, long modifiedSeconds) throws Exception {
        File file = new File(Environment.getExternalStorageDirectory(), path);
        file.getParentFile().mkdirs();
        byte[] data = (path + modifiedSeconds).getBytes();
        Files.write(file.toPath(), data);
        ContentValues row = new ContentValues();
        row.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
        row.put(MediaStore.MediaColumns.DISPLAY_NAME, file.getName());
        row.put(MediaStore.MediaColumns.SIZE, data.length);
        row.put(MediaStore.MediaColumns.DATE_ADDED, modifiedSeconds);
        row.put(MediaStore.MediaColumns.DATE_MODIFIED, modifiedSeconds);
        phone.insert(collection, row);
        return data;
    }

    /** Logs in and takes the wizard's way to the backup screen, which sets up this device. */
    private Activity openBackupScreen() throws Exception {
        AppHost.launch();
        click(R.id.loginBtn);
        type(R.id.username, "anna");
        type(R.id.password, "secret123");
        click(R.id.login);
        waitFor(() -> AppHost.top() instanceof WizardActivity);
        click(R.id.backupDeviceButton);
        Activity backup = waitFor(() -> AppHost.top() instanceof SyncronizeActivity && SettingManager.getInstance().getDeviceName() != null);
        waitFor(() -> ((ListView) backup.findViewById(R.id.presync_options_list)).getChildCount() >= 6);
        return backup;
    }

    private static void toggle(Activity backup, String type) {
        ListView list = (ListView) backup.findViewById(R.id.presync_options_list);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (AppHost.screenText(row).startsWith(type)) {
                ((SwitchCompat) row.findViewById(R.id.presync_checkbox)).toggle();
                AppHost.top();
                return;
            }
        }
        throw new AssertionError("no row " + type + " in " + AppHost.screenText(list));
    }
}
