/*
 * Drives the settings screen reached from the main drawer, on an account given a known quota and
 * one 3 MiB file so the space summaries have fixed values. Preferences are found by key and tapped
 * through the list adapter, the way a finger hits their rows. Switch changes are checked in
 * SettingManager, and dialogs through the latest one shown. A third test flips the shadow network
 * between none and connected and broadcasts each change.
 */
package com.elnebex.android.client.setting;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.support.design.widget.NavigationView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.elnebex.android.client.AppTestCase;
import com.elnebex.android.client.R;
import com.elnebex.android.client.host.AppHost;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.nio.charset.StandardCharsets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SettingsTest extends AppTestCase {

    private Activity main;

    @Before
    public void login() throws Exception {
        // A 10 GiB quota, so with 3 MiB used the free space still reads in GB.
        server.account("anna").capacity = 10L * 1024 * 1024 * 1024;
        // 3 * 1024 * 1024 bytes, which the used-space summary shows as 3 MB.
        server.putFile("/anna/Jotta/Sync/big.bin", new byte[3 * 1024 * 1024], 1000);
        main = logIn("anna", "secret123");
        // Waits until the file name is on screen, so login has finished loading the listing.
        waitForText("big.bin");
    }

    @Test
    public void settingsShowTheAccountAndStoreTheSwitches() throws Exception {
        PreferenceActivity settings = openSettings();

        assertEquals("anna", summary(settings, "preferences_username"));
        assertEquals("2.1.1_72", summary(settings, "preferences_version"));
        assertEquals("3 MB", summary(settings, "preferences_used_space_on_jotta"));
        assertEquals("0 MB", summary(settings, "preferences_used_local_file_cache"));
        assertTrue(summary(settings, "preferences_free_space_on_jotta").endsWith("GB"));
        assertTrue(settings.findPreference("support_link_key") != null);
        assertNull(settings.findPreference("facebook_link_key"));

        // Turning on mobile-data backup first shows a warning, and the negative button keeps it
        // off.
        tap(settings, "preferences_3g_backup");
        assertEquals("Mobile data", dialogTitle());
        clickDialogButton(DialogInterface.BUTTON_NEGATIVE);
        assertFalse(SettingManager.getInstance().getAutoBackup3g());
        // Back on the warning keeps 3G off as well.
        tap(settings, "preferences_3g_backup");
        ShadowDialog.getLatestDialog().cancel();
        waitFor(() -> !((CheckBoxPreference) settings.findPreference("preferences_3g_backup")).isChecked());
        // Only the positive button on the warning turns the setting on.
        tap(settings, "preferences_3g_backup");
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertTrue(SettingManager.getInstance().getAutoBackup3g());

        // One tap flips each of these checkbox preferences to false, so both start out on.
        tap(settings, "preferences_wifi_backup");
        assertFalse(SettingManager.getInstance().getAutoBackupWifi());
        tap(settings, "preferences_show_notification");
        assertFalse(SettingManager.getInstance().showNotification());
    }

    @Test
    public void theStorageDialogShowsItsLimitsAndStoresTheChoice() throws Exception {
        PreferenceActivity settings = openSettings();
        tap(settings, "preferences_max_space_on_device");
        Dialog dialog = ShadowDialog.getLatestDialog();
        String max = ((TextView) dialog.findViewById(R.id.storage_max)).getText().toString();
        assertEquals("0 MB", ((TextView) dialog.findViewById(R.id.storage_min)).getText().toString());
        // The current label starts out equal to the maximum label.
        assertEquals(max, ((TextView) dialog.findViewById(R.id.storage_current)).getText().toString());

        ((SeekBar) dialog.findViewById(R.id.slider)).setProgress(50);
        dialog.findViewById(R.id.Done).performClick();

        assertFalse(dialog.isShowing());
        assertEquals(SettingManager.getInstance().getMaxSizeOfStorage() / 2, SettingManager.getInstance().getLocalStorageCapacity(), 1024);
        // The summary must use the same formatting as Utility.convertToStringRepresentation.
        assertEquals(summary(settings, "preferences_max_space_on_device"),
                com.elnebex.android.client.utility.Utility.convertToStringRepresentation(SettingManager.getInstance().getLocalStorageCapacity()));
    }

    @Test
    public void theNoNetworkDialogComesAndGoesWithTheConnection() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
        // Kept so the connected state can be put back later in the test.
        android.net.NetworkInfo connected = cm.getActiveNetworkInfo();

        // A null active network is how the shadow reports no connection, and the broadcast lets
        // the app notice the change.
        shadowOf(cm).setActiveNetworkInfo(null);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        AppHost.top();
        assertEquals("No network connection", dialogText().trim());

        shadowOf(cm).setActiveNetworkInfo(connected);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        AppHost.top();
        // Empty text means the no-network dialog is gone once the connection is back.
        assertEquals("", dialogText());
    }

    /**
     * Opens settings from the drawer and returns the screen once it is on top; the cast fails if
     * SettingsActivity is not a PreferenceActivity.
     */
    private PreferenceActivity openSettings() throws InterruptedException {
        ((NavigationView) main.findViewById(R.id.navigation_view)).getMenu().performIdentifierAction(R.id.settings, 0);
        return (PreferenceActivity) waitFor(() -> AppHost.top() instanceof SettingsActivity);
    }

    /**
     * Summary text of the preference with this key, or null when it has none; an unknown key gets
     * null from findPreference and then ends in a NullPointerException.
     */
    private static String summary(PreferenceActivity settings, String key) {
        CharSequence summary = settings.findPreference(key).getSummary();
        return summary == null ? null : summary.toString();
    }

    /** Taps the preference's row in the settings list, as a finger would. */
    private static void tap(PreferenceActivity settings, String key) {
        Preference preference = settings.findPreference(key);
        ListView list = settings.getListView();
        // Walks the adapter rather than the child views, so rows outside the visible area are
        // still found; items are matched by identity.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i) == preference) {
                // getView builds a fresh row view to pass as the clicked view.
                list.performItemClick(list.getAdapter().getView(i, null, list), i, list.getAdapter().getItemId(i));
                AppHost.top();
                return;
            }
        }
        throw new AssertionError("no row " + key);
    }

    /**
     * Title of the most recent dialog, which must be an AlertDialog, or the cast fails.
     */
    private static String dialogTitle() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return shadowOf((android.app.AlertDialog) dialog).getTitle().toString();
    }
}
