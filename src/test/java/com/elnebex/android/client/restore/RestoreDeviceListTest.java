/*
 * Opens restore from the drawer on an account with no backed-up Android device. It expects a
 * dialog saying so, and checks that confirming it leaves the main screen on top.
 */
package com.elnebex.android.client.restore;

import android.app.Activity;
import android.content.DialogInterface;
import android.support.design.widget.NavigationView;

import com.elnebex.android.client.R;
import com.elnebex.android.client.host.AppHost;
import com.elnebex.android.client.main.MainActivity;

import org.junit.Test;

import static org.junit.Assert.assertTrue;

public class RestoreDeviceListTest extends RestoreTestCase {

    @Test
    public void withoutAndroidDevicesTheListSaysSoAndGoesBack() throws Exception {
        // backedUpPhone is not called here, so the server has no Android device to offer.
        Activity main = logIn("anna", "secret123");
        ((NavigationView) main.findViewById(R.id.navigation_view)).getMenu().performIdentifierAction(R.id.restore, 0);
        waitFor(() -> dialogText().contains("no Android device to restore from"));

        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertTrue(AppHost.top() instanceof MainActivity);
    }
}
