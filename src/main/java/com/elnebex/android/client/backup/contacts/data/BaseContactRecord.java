/*
 * Represents one contact version as an upload item keyed by a composite id, made of the contact
 * id's digits followed by the version digits. The two-argument constructor splits that composite
 * back into contactId and version. getDbLookupValue, makeDBContentValues, equals and hashCode all
 * key on compositeId. makeFile snapshots the contact: it stamps the current time, reads the raw
 * contact row and its phone numbers, emails and addresses through makeContactObject, and writes
 * the result as JSON to a temp file named by getFilePath.
 */
package com.elnebex.android.client.backup.contacts.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;

import com.google.gson.Gson;
import com.elnebex.android.client.MyApplicationAbstract;
import com.elnebex.android.client.backup.contacts.ContactsReaderWriter;
import com.elnebex.android.client.data.AbstractFileItemInfo;
import com.elnebex.android.client.exception.PreProcessUploadException;
import com.elnebex.android.client.sync.SyncConstants;
import com.elnebex.android.client.sync.SyncType;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.util.Calendar;
import java.util.TimeZone;

public class BaseContactRecord extends AbstractFileItemInfo {
    public int genId;
    public long lastUpdated;
    public long uploaded;
    /**
     * compositeId is the record's identity everywhere in this class; contactId is the raw contact
     * row id it was built from and is the only part used for the file name and the provider
     * lookup.
     */
    public long contactId, compositeId;
    public String version;

    public BaseContactRecord() {
    }

    /**
     * Expects compositeId to begin with contactId's digits. For example, compositeId 421000004
     * with contactId 42 leaves version "1000004". If compositeId has the same number of digits as
     * contactId the version is empty, and if it has fewer, substring throws.
     */
    public BaseContactRecord(long compositeId, long contactId) {
        this.contactId = contactId;
        this.compositeId = compositeId;
        // The version is the sub string of the composite id, starting after the length of the source id of the normal contact
        String sConId = String.valueOf(contactId);
        String sCompId = String.valueOf(compositeId);
        this.version = sCompId.substring(sConId.length());

        syncType = SyncType.CONTACTS;
    }

    @Override
    public void prepareDelete() throws Exception {
    }

    @Override
    public String getFilePath() {
        // Sets localPath as a side effect. The name uses only contactId, so every version of one
        // contact maps to the same file name, for example 42.contact.
        this.localPath = contactId + ".contact";
        return localPath;
    }

    @Override
    public String getDbLookupValue() {
        return String.valueOf(compositeId);
    }

    @Override
    public ContentValues makeDBContentValues() {
        ContentValues initialValues = new ContentValues();
        // _id stores the composite id, so the stored key matches the value getDbLookupValue
        // returns.
        initialValues.put("_id", compositeId);
        initialValues.put("contactId", contactId);
        initialValues.put("version", version);
        return initialValues;
    }

    @Override
    public File makeFile() throws Exception {
        isTempFile = true;
        // Both dates get the same epoch millis taken when the file is made, not any time stored
        // with the contact.
        Calendar cc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        long t = cc.getTimeInMillis();
        addedDate = t;
        modifiedDate = t;
        JsonSerializeableContact c = makeContactObject(contactId);
        // A null contact means the cursor was null or had no row matching contactId, and upload
        // preprocessing is aborted.
        if (c == null) {
            throw new PreProcessUploadException();
        }

        Gson gson = new Gson();
        File file = new File(SyncConstants.getTempDir(), getFilePath());
        tempFilePath = file.getAbsolutePath();
        // The file is removed when the JVM exits at the latest; tempFilePath lets the caller find
        // it before then.
        file.deleteOnExit();
        FileWriter writer = new FileWriter(file);
        // Closing the BufferedWriter also closes the wrapped FileWriter, so the JSON is flushed to
        // disk before the file is returned.
        try (BufferedWriter out = new BufferedWriter(writer)) {
            out.write(gson.toJson(c));
        }
        return file;
    }

    /**
     * Looks up the raw contact by its _id and returns null when the cursor is null or empty.
     * Otherwise it copies the first row and fetches phone numbers, emails and addresses for that
     * id through ContactsReaderWriter. Column indexes 0 to 4 follow the projection order.
     */
    public JsonSerializeableContact makeContactObject(long contact_id) {
        final String[] projection = new String[]{
                "_id",
                "display_name",
                "account_type",
                "account_name",
                "version"
        };

        // The = ? means the limit is on the _id column
        final String[] parameters = new String[]{Long.toString(contact_id)};
        Uri uri = ContactsContract.RawContacts.CONTENT_URI;
        Cursor cur = null;
        try {
            cur = MyApplicationAbstract.getAppContext().getContentResolver()
                    .query(uri, projection, "_id = ?", parameters, "_id ASC");

            // Make sure we have something
            if (cur == null || !cur.moveToFirst()) {
                return null;
            }

            JsonSerializeableContact contact = new JsonSerializeableContact();
            contact.contactId = cur.getInt(0);
            contact.name = cur.getString(1);
            contact.accountType = cur.getString(2);
            contact.accountName = cur.getString(3);
            // The id is read back with getInt, so the child lookups receive the row's _id narrowed
            // to int.
            contact.numbers = ContactsReaderWriter.getPhoneNumbersForContact(cur.getInt(0));
            contact.emails = ContactsReaderWriter.getEmailsForContact(cur.getInt(0));
            contact.addresses = ContactsReaderWriter.getAddressesForContact(cur.getInt(0));

            contact.version = cur.getString(4);
            return contact;

        } finally {
            // Closing in finally covers the early null return as well as any exception thrown by
            // the child lookups.
            if (cur != null) cur.close();
        }
    }

    @Override
    public String toString() {
        return "BaseContactRecord{" +
                "compositeId=" + compositeId +
                ", contactId=" + contactId +
                ", version='" + version + '\'' +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        BaseContactRecord that = (BaseContactRecord) o;

        // Only compositeId counts, so two records for the same contact with different versions are
        // unequal.
        return compositeId == that.compositeId;
    }

    @Override
    public int hashCode() {
        // Folds the high and low 32 bits of compositeId into an int, which keeps it consistent
        // with equals.
        return (int) (compositeId ^ (compositeId >>> 32));
    }
}
