/*
 * Gives backup tests a phone to fill and ways to watch the server. Each test grants storage,
 * contacts and SMS permissions before it runs. It then inserts rows through phone: media files
 * written to external storage, raw contacts with their data rows, and SMS and MMS with their
 * parts. openBackupScreen and toggle drive the app's screen, network swaps the active connection,
 * and uploads and stored read the fake server's request log and blobs.
 */
package com.elnebex.android.client.sync;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.ListView;

import com.elnebex.android.client.AppTestCase;
import com.elnebex.android.client.R;
import com.elnebex.android.client.host.AppHost;
import com.elnebex.android.client.setting.SettingManager;

import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.nio.file.Files;

import static org.robolectric.Shadows.shadowOf;

/**
 * Backup runs through the app's own screens and services, on a phone whose providers hold the
 * rows each test puts there. A JVM per class: the app keeps its queues in static fields.
 */
public abstract class BackupTestCase extends AppTestCase {

    /**
     * Content resolver of the test application, set before each test; every seeding helper writes
     * through it.
     */
    protected ContentResolver phone;

    @Before
    public void permissions() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS,
                Manifest.permission.READ_SMS);
        phone = RuntimeEnvironment.getApplication().getContentResolver();
    }

    protected long uploads() {
        // Counts upload requests by their POST up. prefix in the server's request log.
        return server.requests.stream().filter(r -> r.startsWith("POST up.")).count();
    }

    protected String stored(String path) throws Exception {
        // Decodes the stored bytes as UTF-8, so tests can search the JSON as text.
        return new String(Files.readAllBytes(server.blobOf(path).toPath()), java.nio.charset.StandardCharsets.UTF_8);
    }

    /**
     * Makes a connected network of the given type the active one, then broadcasts the connectivity
     * change so the app can react.
     */
    protected static void network(int type) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
        RuntimeEnvironment.getApplication().sendBroadcast(new android.content.Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        AppHost.top();
    }

    /**
     * Inserts a raw contact, then its name, phone and email as data rows. It returns the raw
     * contact id, which names the Contacts file on the server.
     */
    protected long contact(String name, String number, String email) {
        ContentValues raw = new ContentValues();
        raw.put(ContactsContract.RawContacts.ACCOUNT_TYPE, "com.google");
        raw.put(ContactsContract.RawContacts.ACCOUNT_NAME, "anna@gmail.example");
        long id = ContentUris.parseId(phone.insert(ContactsContract.RawContacts.CONTENT_URI, raw));
        data(id, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE, name, null);
        data(id, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE, number, "2");
        data(id, ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE, email, "1");
        return id;
    }

    /**
     * Adds one data row with the value in data1 and the type in data2; the type may be null, as it
     * is for the name row.
     */
    protected void data(long rawContact, String mimetype, String value, String type) {
        ContentValues row = new ContentValues();
        row.put(ContactsContract.Data.RAW_CONTACT_ID, rawContact);
        row.put(ContactsContract.Data.MIMETYPE, mimetype);
        row.put("data1", value);
        row.put("data2", type);
        phone.insert(ContactsContract.Data.CONTENT_URI, row);
    }

    protected long sms(String address, String body, long date, int type) {
        ContentValues row = new ContentValues();
        row.put("address", address);
        row.put("body", body);
        row.put("date", date);
        row.put("thread_id", 1);
        // Type 1 goes to the inbox and any other value to sent; the returned id names the
        // backed-up Sms file.
        return ContentUris.parseId(phone.insert(Uri.parse(type == 1 ? "content://sms/inbox" : "content://sms/sent"), row));
    }

    protected long mms(String from, String subject, String text, byte[] picture) throws Exception {
        ContentValues pdu = new ContentValues();
        pdu.put("date", 1600000800L);
        pdu.put("sub", subject);
        pdu.put("thread_id", 2);
        // The message row goes into the MMS inbox, with a fixed date and thread.
        long id = ContentUris.parseId(phone.insert(Uri.parse("content://mms/inbox"), pdu));
        ContentValues addr = new ContentValues();
        addr.put("address", from);
        addr.put("type", 137);
        phone.insert(Uri.parse("content://mms/" + id + "/addr"), addr);
        ContentValues textPart = new ContentValues();
        textPart.put("mid", id);
        textPart.put("ct", "text/plain");
        textPart.put("text", text);
        phone.insert(Uri.parse("content://mms/part"), textPart);
        // The picture bytes go into a file in the app's files dir, named by message id, and the
        // part row points at that file through _data.
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "part" + id);
        Files.write(file.toPath(), picture);
        ContentValues picturePart = new ContentValues();
        picturePart.put("mid", id);
        picturePart.put("ct", "image/jpeg");
        picturePart.put("_data", file.getAbsolutePath());
        phone.insert(Uri.parse("content://mms/part"), picturePart);
        // Returns the message id, which names the backed-up Mms file.
        return id;
    }

    /**
     * Full text of the first visible row that starts with type, or empty text when none does, so
     * waitFor predicates keep polling instead of failing.
     */
    protected static String row(Activity backup, String type) {
        ListView list = (ListView) backup.findViewById(R.id.presync_options_list);
        for (int i = 0; i < list.getChildCount(); i++) {
            String text = AppHost.screenText(list.getChildAt(i));
            if (text.startsWith(type)) {
                return text;
            }
        }
        return "";
    }

    /**
     * Writes a file under external storage and registers it in the given media collection with its
     * size and dates. The content is the path followed by the seconds, for example
     * DCIM/Camera/IMG_1.jpg1600000000, so every seeded file differs. The bytes are returned so
     * tests can compare them with the upload.
     */
    protected byte[] media(Uri collection, String path, long modifiedSeconds) throws Exception {
        File file = new File(Environment.getExternalStorageDirectory(), path);
        // Creates folders such as DCIM/Camera that do not exist yet.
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
    protected Activity openBackupScreen() throws Exception {
        loginToWizard("anna", "secret123");
        click(R.id.backupDeviceButton);
        // A device name that is no longer null shows that the device setup has finished.
        Activity backup = waitFor(() -> AppHost.top() instanceof SyncronizeActivity && SettingManager.getInstance().getDeviceName() != null);
        // Six rows, the number of types the tests toggle: images, video, audio, contacts, SMS and
        // MMS.
        waitFor(() -> ((ListView) backup.findViewById(R.id.presync_options_list)).getChildCount() >= 6);
        return backup;
    }

    /**
     * Flips the switch of the first visible row that starts with type, so a second call turns it
     * off again; a missing row fails with the list's text.
     */
    protected static void toggle(Activity backup, String type) {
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
