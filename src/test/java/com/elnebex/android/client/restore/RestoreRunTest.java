/*
 * Runs a full restore of the OldPhone backup into the phone's storage, contacts and message
 * providers, then reads the results back. The two helpers flatten provider rows into strings, so
 * one assertEquals checks names, numbers, labels and message order at once. Ticking the message
 * types makes the app ask to become the default SMS app, and the test grants that by hand before
 * confirming.
 */
package com.elnebex.android.client.restore;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.ContactsContract;
import android.provider.Telephony;

import com.elnebex.android.client.R;
import com.elnebex.android.client.host.AppHost;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTelephony;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class RestoreRunTest extends RestoreTestCase {

    @Test
    public void photosContactsAndMessagesComeBackToThePhone() throws Exception {
        backedUpPhone();
        // The restore writes files, contacts and messages, so these permissions are granted before
        // it starts.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS, Manifest.permission.READ_SMS);
        Activity main = logIn("anna", "secret123");
        Activity restore = openRestoreScreen(main);
        // Each type in backedUpPhone has two files, hence the zero-of-two counts before anything
        // is restored.
        waitFor(() -> rows().contains("0 of 2 camera uploads") && rows().contains("0 of 2 contacts") && rows().contains("0 of 2 sms"));

        for (String type : new String[]{"Camera uploads", "Contacts", "SMS", "MMS"}) {
            tick(type);
        }
        // The app asks to be the default SMS app, and the user says yes.
        assertEquals(Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT, AppHost.external.get(0).getAction());
        ShadowTelephony.ShadowSms.setDefaultSmsPackage(RuntimeEnvironment.getApplication().getPackageName());
        click(R.id.perform_restore_button);
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);

        waitFor(() -> dialogText().contains("The restore is done"));
        NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        assertTrue(shadowOf(notifications).getAllNotifications().stream()
                .anyMatch(n -> "Done".equals(n.extras.getString(Notification.EXTRA_TITLE))));
        waitFor(() -> rows().contains("2 of 2 camera uploads") && rows().contains("2 of 2 contacts"));
        // Restored photos land under the external storage directory by account, device and folder,
        // and keep their backed-up bytes.
        File photo = new File(Environment.getExternalStorageDirectory(), "Elnebex/anna/OldPhone/Camera uploads/IMG_1.jpg");
        assertEquals("photo one", new String(Files.readAllBytes(photo.toPath()), StandardCharsets.UTF_8));
        // Contacts come back sorted by name. The first keeps its number and label; the second has
        // no numbers, so its entry ends at the comma.
        assertEquals("Bob Builder,+4791111111 Cabin|Carol,", contacts());
        // Rows are ordered by date: the two SMS first, then both MMS with subject and body joined
        // by a space. The last field of each row is the provider's type column.
        assertEquals("+4791111111:See you at eight:1|+4792222222:On my way:2|+4791111111:Holiday Look at this:1|+4792222222:Party Bring this:2",
                messages());

        // Home from the done dialog leaves the restore screen, so a second one keeps its counts.
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertTrue(restore.isFinishing());
        openRestoreScreen(AppHost.top());
        tick("Contacts");
        assertTrue(AppHost.top().findViewById(R.id.perform_restore_button).isEnabled());
    }

    /**
     * Flattens every raw contact, sorted by display name, into its name, a comma, then each
     * phone's number and label separated by a space, with a bar between contacts. A contact named
     * A with number 1 and label L gives A,1 L. Several numbers of one contact follow each other
     * with no separator.
     */
    private static String contacts() {
        StringBuilder out = new StringBuilder();
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(ContactsContract.RawContacts.CONTENT_URI,
                new String[]{"_id", "display_name"}, null, null, "display_name")) {
            while (c.moveToNext()) {
                // The bar is added only when something is already written, so the string never
                // starts with one.
                out.append(out.length() > 0 ? "|" : "").append(c.getString(1)).append(',');
                try (Cursor p = RuntimeEnvironment.getApplication().getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                        new String[]{"data1", "data3"}, "raw_contact_id = ?", new String[]{c.getString(0)}, null)) {
                    while (p.moveToNext()) {
                        out.append(p.getString(0)).append(' ').append(p.getString(1));
                    }
                }
            }
        }
        return out.toString();
    }

    /**
     * Flattens every row of the SMS provider, ordered by date, into address:body:type entries
     * joined by a bar; one row with address x, body hi and type 1 gives x:hi:1.
     */
    private static String messages() {
        StringBuilder out = new StringBuilder();
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(Uri.parse("content://sms"),
                new String[]{"address", "body", "type"}, null, null, "date")) {
            while (c.moveToNext()) {
                out.append(out.length() > 0 ? "|" : "").append(c.getString(0)).append(':').append(c.getString(1)).append(':').append(c.getInt(2));
            }
        }
        return out.toString();
    }
}
