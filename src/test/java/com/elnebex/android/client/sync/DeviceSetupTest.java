package com.elnebex.android.client.sync;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ListView;

import com.elnebex.android.client.R;
import com.elnebex.android.client.activity.WizardActivity;
import com.elnebex.android.client.host.AppHost;
import com.elnebex.android.client.main.MainActivity;
import com.elnebex.android.client.restore.list.RestoreDeviceListActivity;
import com.elnebex.android.client.setting.SettingManager;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class DeviceSetupTest extends BackupTestCase {

    @Test
    public void theWizardComesOnceAndOffersRestoreOnlyWithAnAndroidDevice() throws Exception {
        Activity wizard = loginToWizard("anna", "secret123");
        // With no Android device on the server yet, the wizard must keep the restore offer hidden.
        waitFor(() -> wizard.findViewById(R.id.restoreDeviceContainer).getVisibility() == View.GONE);
        click(R.id.skipWizardButton);
        assertTrue(AppHost.top() instanceof MainActivity);

        // putFile makes OldPhone a WORKSTATION device, and the next line changes its type to
        // ANDROID in the server state so that it counts as a phone to restore from.
        server.putFile("/anna/OldPhone/Contacts/1.contact", "{}".getBytes(), 1000);
        server.state().devices.get("anna").get("OldPhone").type = "ANDROID";
        // Relaunching still opens the main screen even though an Android device now exists,
        // because the wizard was already passed once.
        AppHost.launch();
        assertTrue(AppHost.top() instanceof MainActivity);

        // Setting the first-start flag again brings the wizard back, and this time it shows the
        // restore offer for OldPhone.
        SettingManager.getInstance().setFirstStartup(true);
        Activity again = AppHost.launch();
        assertTrue(again instanceof WizardActivity);
        waitFor(() -> again.findViewById(R.id.restoreDeviceContainer).getVisibility() == View.VISIBLE);
    }

    @Test
    public void anUnusedAndroidDeviceIsOfferedOrANewOneMade() throws Exception {
        server.putFile("/anna/OldPhone/Contacts/1.contact", "{}".getBytes(), 1000);
        server.state().devices.get("anna").get("OldPhone").type = "ANDROID";
        loginToWizard("anna", "secret123");
        click(R.id.backupDeviceButton);
        // OldPhone is an Android device and the account is within its device limit, so the app
        // offers to take it over.
        waitFor(() -> dialogText().contains("can take over"));

        // After the positive button, the app uses a device named after the phone, which is
        // robolectric under Robolectric. That device must exist on the server as ANDROID, with its
        // Camera uploads folder.
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> "robolectric".equals(SettingManager.getInstance().getDeviceName()));
        assertEquals("ANDROID", server.state().devices.get("anna").get("robolectric").type);
        assertTrue(server.state().entries.containsKey("/anna/robolectric/Camera uploads"));
    }

    @Test
    public void atTheDeviceLimitTheUserMayTakeOverADevice() throws Exception {
        // A limit of one device, with OldPhone present, makes the app show the device-limit dialog
        // instead.
        server.account("anna").maxDevices = 1;
        server.putFile("/anna/OldPhone/Contacts/1.contact", "{}".getBytes(), 1000);
        server.state().devices.get("anna").get("OldPhone").type = "ANDROID";
        loginToWizard("anna", "secret123");
        click(R.id.backupDeviceButton);
        waitFor(() -> dialogText().contains("room for no more devices"));

        // The negative button leads to the list of Android devices. Waiting for exactly one row
        // also waits until the list has been filled.
        clickDialogButton(DialogInterface.BUTTON_NEGATIVE);
        Activity list = waitFor(() -> AppHost.top() instanceof RestoreDeviceListActivity
                && ((ListView) AppHost.top().findViewById(R.id.android_device_list)).getChildCount() == 1);
        ListView devices = (ListView) list.findViewById(R.id.android_device_list);
        // Picking the only row takes over OldPhone: the app adopts its name as its device name and
        // opens the backup screen titled after it.
        devices.performItemClick(devices.getChildAt(0), 0, 0);

        waitFor(() -> AppHost.top() instanceof SyncronizeActivity && "OldPhone".equals(SettingManager.getInstance().getDeviceName()));
        assertEquals("Backup - OldPhone", AppHost.top().getTitle().toString());
    }
}
