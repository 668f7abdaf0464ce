/*
 * Stand-in for the phone's own data providers, which Robolectric's Android lacks: the media store
 * (images, video, audio), contacts (raw contacts, data, groups), SMS, MMS (messages, addresses,
 * parts) and mms-sms. One SQLite database serves all of them; it holds the rows that whoever hosts
 * the app puts there, and answers query, insert, update and delete with the projection, selection
 * and order asked for, as the real providers do for the columns the app uses.
 */
package phone;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.OperationApplicationException;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowContentResolver;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PhoneProvider extends ContentProvider {

    static final String[] AUTHORITIES = {"media", "com.android.contacts", "sms", "mms", "mms-sms"};
    static final String NAME = "vnd.android.cursor.item/name";

    private static final String[] SCHEMA = {
            "CREATE TABLE media (_id INTEGER PRIMARY KEY, volume TEXT, kind TEXT, _data TEXT, _display_name TEXT, title TEXT,"
                    + " mime_type TEXT, _size INTEGER, date_added INTEGER, date_modified INTEGER)",
            "CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY, account_type TEXT, account_name TEXT, display_name TEXT,"
                    + " version INTEGER DEFAULT 1, deleted INTEGER DEFAULT 0)",
            "CREATE TABLE data (_id INTEGER PRIMARY KEY, raw_contact_id INTEGER, mimetype TEXT, data1 TEXT, data2 TEXT,"
                    + " data3 TEXT, data4 TEXT, data15 BLOB)",
            "CREATE VIEW data_view AS SELECT data.*, raw_contacts.display_name AS display_name FROM data"
                    + " JOIN raw_contacts ON raw_contacts._id = data.raw_contact_id",
            "CREATE TRIGGER name_insert AFTER INSERT ON data WHEN new.mimetype = '" + NAME + "' BEGIN"
                    + " UPDATE raw_contacts SET display_name = new.data1 WHERE _id = new.raw_contact_id; END",
            "CREATE TRIGGER data_insert AFTER INSERT ON data BEGIN"
                    + " UPDATE raw_contacts SET version = version + 1 WHERE _id = new.raw_contact_id; END",
            "CREATE TABLE groups (_id INTEGER PRIMARY KEY, account_type TEXT, account_name TEXT, title TEXT, group_visible INTEGER)",
            "CREATE TABLE sms (_id INTEGER PRIMARY KEY, thread_id INTEGER, address TEXT, person TEXT, date INTEGER,"
                    + " date_sent INTEGER, read INTEGER DEFAULT 0, status INTEGER DEFAULT -1, type INTEGER, body TEXT)",
            "CREATE TABLE pdu (_id INTEGER PRIMARY KEY, thread_id INTEGER, date INTEGER, msg_box INTEGER, sub TEXT,"
                    + " read INTEGER DEFAULT 0, m_type INTEGER, ct_t TEXT)",
            "CREATE TABLE addr (_id INTEGER PRIMARY KEY, msg_id INTEGER, address TEXT, type INTEGER, charset INTEGER)",
            "CREATE TABLE part (_id INTEGER PRIMARY KEY, mid INTEGER, seq INTEGER, ct TEXT, name TEXT, _data TEXT, text TEXT)",
    };

    private SQLiteDatabase db;

    /** Puts one provider on every authority above, as the phone would have them. */
    public static PhoneProvider register() {
        ProviderInfo info = new ProviderInfo();
        info.authority = String.join(";", AUTHORITIES);
        PhoneProvider provider = Robolectric.buildContentProvider(PhoneProvider.class).create(info).get();
        for (String authority : AUTHORITIES) {
            ShadowContentResolver.registerProviderInternal(authority, provider);
        }
        return provider;
    }

    @Override
    public boolean onCreate() {
        db = new SQLiteOpenHelper(getContext(), null, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                for (String sql : SCHEMA) {
                    db.execSQL(sql);
                }
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        }.getWritableDatabase();
        return true;
    }

    /** Where an address points: a table, and the columns its path fixes. */
    private static class Route {
        String table;
        String view;
        final List<String> columns = new ArrayList<>();
        final List<String> values = new ArrayList<>();

        Route fix(String column, String value) {
            columns.add(column);
            values.add(value);
            return this;
        }

        String where(String selection) {
            StringBuilder where = new StringBuilder(selection == null || selection.isEmpty() ? "1" : "(" + selection + ")");
            for (String column : columns) {
                where.append(" AND ").append(column).append(" = ?");
            }
            return where.toString();
        }

        String[] args(String[] selectionArgs) {
            List<String> args = new ArrayList<>(selectionArgs == null ? new ArrayList<String>() : Arrays.asList(selectionArgs));
            args.addAll(values);
            return args.toArray(new String[0]);
        }
    }

    private static Route route(Uri uri) {
        List<String> s = uri.getPathSegments();
        Route r = new Route();
        String last = s.isEmpty() ? "" : s.get(s.size() - 1);
        boolean id = last.matches("\\d+");
        switch (uri.getAuthority()) {
            case "media":
                r.table = "media";
                r.fix("volume", s.get(0)).fix("kind", s.get(1));
                break;
            case "com.android.contacts":
                if (s.get(0).equals("raw_contacts")) {
                    r.table = "raw_contacts";
                } else if (s.get(0).equals("data")) {
                    r.table = "data";
                    r.view = "data_view";
                    if (s.size() > 1 && !id) {
                        // Any data subfolder other than phones and emails filters on postal
                        // addresses, whereas Android's contacts provider has further data
                        // subfolders with filters of their own.
                        r.fix("mimetype", "vnd.android.cursor.item/" + (s.get(1).equals("phones") ? "phone_v2"
                                : s.get(1).equals("emails") ? "email_v2" : "postal-address_v2"));
                    }
                } else if (s.get(0).equals("groups")) {
                    r.table = "groups";
                }
                break;
            case "sms":
                r.table = "sms";
                if (!s.isEmpty() && !id) {
                    // Every folder but inbox gets type 2, so sms/draft and sms/outbox rows are
                    // stored and matched as sent. On Android, drafts are type 3 and outbox
                    // messages type 4.
                    r.fix("type", s.get(0).equals("inbox") ? "1" : "2");
                }
                break;
            case "mms":
                if (!s.isEmpty() && s.get(0).equals("part")) {
                    r.table = "part";
                } else if (s.size() > 1 && s.get(1).equals("addr")) {
                    r.table = "addr";
                    r.fix("msg_id", s.get(0));
                    id = false;
                } else {
                    r.table = "pdu";
                    if (!s.isEmpty() && !id) {
                        // Likewise, every MMS box but inbox is msg_box 2, where Android gives
                        // drafts 3 and the outbox 4.
                        r.fix("msg_box", s.get(0).equals("inbox") ? "1" : "2");
                    }
                }
                break;
            default:
                return null;
        }
        if (id) {
            r.fix("_id", last);
        }
        return r.table == null ? null : r;
    }

    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Route r = route(uri);
        if (r == null) {
            return null;
        }
        Cursor cursor = db.query(r.view != null ? r.view : r.table, projection, r.where(selection), r.args(selectionArgs), null, null, sortOrder);
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public synchronized Uri insert(Uri uri, ContentValues values) {
        Route r = route(uri);
        if (r == null) {
            return null;
        }
        ContentValues row = new ContentValues(values);
        for (int i = 0; i < r.columns.size(); i++) {
            row.put(r.columns.get(i), r.values.get(i));
        }
        long id = db.insertOrThrow(r.table, null, row);
        changed(uri);
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public synchronized int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        Route r = route(uri);
        int count = r == null ? 0 : db.update(r.table, values, r.where(selection), r.args(selectionArgs));
        changed(uri);
        return count;
    }

    @Override
    public synchronized int delete(Uri uri, String selection, String[] selectionArgs) {
        Route r = route(uri);
        // Rows are removed outright, including raw contacts; Android's contacts provider instead
        // only marks a raw contact deleted unless the caller is a sync adapter.
        int count = r == null ? 0 : db.delete(r.table, r.where(selection), r.args(selectionArgs));
        changed(uri);
        return count;
    }

    /** A batch is applied whole before another call is served, as one transaction would be. */
    @Override
    public synchronized ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations)
            throws OperationApplicationException {
        return super.applyBatch(operations);
    }

    /** An MMS part's bytes, from the file its _data names. */
    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        try (Cursor c = query(uri, new String[]{"_data"}, null, null, null)) {
            if (c == null || !c.moveToFirst() || c.getString(0) == null) {
                throw new FileNotFoundException(uri.toString());
            }
            return ParcelFileDescriptor.open(new File(c.getString(0)), ParcelFileDescriptor.MODE_READ_ONLY);
        }
    }

    @Override
    public String getType(Uri uri) {
        // No MIME type is given for any address, unlike Android's providers, which return one for
        // their content URIs.
        return null;
    }

    private void changed(Uri uri) {
        Context context = getContext();
        context.getContentResolver().notifyChange(uri, null);
    }
}
