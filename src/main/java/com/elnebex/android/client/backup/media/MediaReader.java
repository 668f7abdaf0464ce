/*
 * Reads device content providers to produce the id lists and upload items used for backup. Each
 * kind of content has its own id query: SMS and MMS return plain row ids, media files return ids
 * joined with a modification time in seconds, and contacts return pairs of composite id and raw
 * contact id. getLocalContent and makeUploadItems turn a cursor into SMS, MMS or media upload
 * items. The MMS path reads each message's sender address, text and attachment through getMmsFrom,
 * getMmsFile, getMmsText and getMmsFileAsStream. Most query failures are logged and give empty or
 * partial results, but the MMS address and part lookups let exceptions propagate.
 */
package com.elnebex.android.client.backup.media;

import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.util.Log;

import com.elnebex.android.client.MyApplicationAbstract;
import com.elnebex.android.client.backup.BackupConstants;
import com.elnebex.android.client.backup.media.data.MediaFileItemInfo;
import com.elnebex.android.client.backup.smsmms.data.MmsFile;
import com.elnebex.android.client.backup.smsmms.data.MmsMessage;
import com.elnebex.android.client.backup.smsmms.data.SmsMessage;
import com.elnebex.android.client.data.AbstractFileItemInfo;
import com.elnebex.android.client.data.UploadListItem;
import com.elnebex.android.client.exception.IdGenerationException;
import com.elnebex.android.client.logging.JottaLog;
import com.elnebex.android.client.sync.SyncType;
import com.elnebex.android.client.utility.Base64;
import com.elnebex.android.client.utility.StringUtil;
import com.elnebex.android.client.utility.Utility;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import org.apache.commons.io.IOUtils;

public class MediaReader {

    /**
     * Collects column 0 of each row as an id, and only for the SMS and MMS sync types; any other
     * type returns an empty list even when rows match. Without the sync type's permissions nothing
     * is queried and the empty list is returned. A query exception is logged and the ids gathered
     * so far are returned.
     */
    public static List<Long> queryAndroidContentResolverForTextMessages(SyncType syncType, Uri SMS_CONTENT_URI, String[] projection, String where, String[] selectionParams, String SORT_ORDER) {
        List<Long> textMessageIds = new ArrayList<>();
        if (!syncType.hasPermissions()) {
            Log.e("MediaReader", "queryAndroidContentResolverForTextMessages: MISSING PERMISSION!!");
        } else {
            Cursor cursor = null;
            try {
                cursor = MyApplicationAbstract.getAppContext().getContentResolver()
                        .query(SMS_CONTENT_URI, projection, where, selectionParams, SORT_ORDER);
                if (cursor != null && cursor.moveToFirst()) {
                    do {
                        if (SyncType.MMS.equals(syncType)) {
                            long mmsId = cursor.getLong(0);
                            textMessageIds.add(mmsId);
                        } else if (SyncType.SMS.equals(syncType)) {
                            long smsId = cursor.getLong(0);
                            textMessageIds.add(smsId);
                        }

                    } while (cursor.moveToNext());
                    cursor.close();
                }
            } catch (Exception e) {
                JottaLog.ex(e);
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return textMessageIds;
    }

    /**
     * For AUDIO, VIDEO or IMAGE, returns the ids of external-storage entries followed by
     * internal-storage entries, each group newest first by modification date. Any other sync type
     * leaves both URIs null and returns an empty array. Each element is the row id followed by a
     * seconds timestamp, as built in getMediaContent.
     */
    public static Long[] queryAndroidContentResolverForMediaFiles(SyncType syncType) {
        // Contains the query string used to sort the results
        final String SORT_ORDER = MediaStore.MediaColumns.DATE_MODIFIED + " DESC";

        // Contains SQL select columns
        final String[] projection = {MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DATE_MODIFIED, MediaStore.MediaColumns.DATE_ADDED};

        // If we want to limit the query to just specific files
        String where = null;
        final String[] parameters = null;

        Uri externalUri = null;
        Uri internalUri = null;

        if (syncType.equals(SyncType.AUDIO)) {
            externalUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
            internalUri = MediaStore.Audio.Media.INTERNAL_CONTENT_URI;
        } else if (syncType.equals(SyncType.VIDEO)) {
            externalUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
            internalUri = MediaStore.Video.Media.INTERNAL_CONTENT_URI;
        } else if (syncType.equals(SyncType.IMAGE)) {
            externalUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
            internalUri = MediaStore.Images.Media.INTERNAL_CONTENT_URI;
        }

        List<Long> mediaFileIdsWithModTime = new ArrayList<>();

        if (externalUri != null) {
            // Both calls append to the same list, so external entries always precede internal
            // ones.
            mediaFileIdsWithModTime = getMediaContent(mediaFileIdsWithModTime, externalUri, projection, where, parameters, SORT_ORDER);

        }
        if (internalUri != null) {
            mediaFileIdsWithModTime = getMediaContent(mediaFileIdsWithModTime, internalUri, projection, where, parameters, SORT_ORDER);

        }

        return mediaFileIdsWithModTime.toArray(new Long[mediaFileIdsWithModTime.size()]);
    }

    /**
     * Appends to the list it is given and returns it. Processing stops at the first row with an
     * empty id: the IdGenerationException is caught below and logged, and ids added before that
     * row are kept. A composite too long for a long fails in parseLong and is handled the same
     * way.
     */
    private static List<Long> getMediaContent(List<Long> mediaFileIdsWithModTime, Uri externalUri, String[] projection, String where, String[] parameters, String SORT_ORDER) {
        Cursor cursor = null;
        Calendar cc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        // Fallback timestamp in epoch seconds, used when neither stored date is usable.
        long timeNow = (cc.getTimeInMillis()) / 1000L;

        try {
            cursor = MyApplicationAbstract.getAppContext().getContentResolver()
                    .query(externalUri, projection, where, parameters, SORT_ORDER);
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    long mediafileModTime = timeNow;
                    String mediaIdString = cursor.getString(0);
                    if ( !StringUtil.isEmpty(mediaIdString)){
                        long modDate = cursor.getLong(1);
                        long addedDate = cursor.getLong(2);

                        // A value with more than 10 digits is taken as millis and scaled down, for
                        // example 1234567890123 becomes 1234567890.
                        if ( addedDate != 0 && String.valueOf(addedDate).length() > 10 ){
                            // Date is in millis, convert to seconds
                            addedDate = addedDate / 1000L;
                        }
                        if ( modDate != 0 && String.valueOf(modDate).length() > 10 ){
                            // Date is in millis, convert to seconds
                            modDate = modDate / 1000L;
                        }

                        // Prefer the modified date; fall back to the added date when no modified date is set
                        if (modDate == 0 && addedDate != 0 && String.valueOf(addedDate).length() == 10) {
                            // Reached only when modDate is 0 and addedDate has exactly 10 digits.
                            mediafileModTime = addedDate;
                        } else if (String.valueOf(modDate).length() == 10) {
                            mediafileModTime = modDate;
                        }

                        // The digits are concatenated, not added: id "57" with time 1234567890
                        // gives 571234567890.
                        String mediaFileIdWithModTimeComposite = mediaIdString + String.valueOf(mediafileModTime );
                        mediaFileIdsWithModTime.add(Long.parseLong(mediaFileIdWithModTimeComposite));
                    } else {
                        throw new IdGenerationException();
                    }
                } while (cursor.moveToNext());
            }
            if (cursor != null) {
                cursor.close();
            }
        } catch (Exception e) {
            if (cursor != null) {
                cursor.close();
            }
            JottaLog.ex(e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return mediaFileIdsWithModTime;
    }

    /**
     * Returns an array of exactly size rows, each holding a composite id and the raw contact id,
     * for non-deleted raw contacts in ascending _id order. Rows the cursor does not fill stay {0,
     * 0}. If the cursor has more rows than size, the extra write throws; the exception is caught
     * and logged, leaving the first size rows filled.
     */
    public static long[][] queryAndroidContentResolverForContacts( int size ) {
        // Contains the query string used to sort the results
        final String SORT_ORDER = "_id ASC";
        // Contains SQL select columns
        final String[] projection = {
                "_id",
                "version"
        };

        // Contacts marked for deletion show up in the Contacts Provider like a regular contact
        final String where = "deleted = ?";
        // To limit the query to non-deleted contacts, we pass the column a parameter of '0'
        final String[] parameters = new String[]{"0"};

        final Uri readUri = ContactsContract.RawContacts.CONTENT_URI;

        long[][] contactIdsWithVersions = new long[size][2];
        Cursor cursor = null;


        try {
            cursor = MyApplicationAbstract.getAppContext().getContentResolver()
                    .query(readUri, projection, where, parameters, SORT_ORDER);

            // A null or empty cursor returns the zero-filled array unchanged.
            if (cursor != null && cursor.getCount() != 0) {
                int count = 0;
                if (cursor.moveToFirst()) {
                    do {
                        // contactId, versionNo
                        int mainId = cursor.getInt(0);
                        // A null or non-numeric version makes parseLong below throw, which is
                        // logged and stops filling the array at that row.
                        String version = cursor.getString(1);

                        // The offset gives a 7-digit suffix for any version below 8999999. For
                        // example, id 42 with version "3" gives verLong 1000004 and composite
                        // 421000004, which BaseContactRecord's constructor splits back into 42 and
                        // "1000004".
                        long verLong = 1000001L + Long.parseLong(version);
                        long compId = Long.parseLong(Integer.toString(mainId) + Long.toString(verLong));

                        contactIdsWithVersions[count][0] = compId;
                        contactIdsWithVersions[count][1] = mainId;

                        count++;

                    } while (cursor.moveToNext());
                }
                cursor.close();
            }
        } catch (Exception e) {
            JottaLog.ex(e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return contactIdsWithVersions;
    }


    /**
     * Runs the query and hands a non-empty cursor to makeUploadItems. A null or empty cursor, or
     * any exception, gives an empty list. The projection must supply the column layout that
     * makeUploadItems reads for the sync type.
     */
    private static List<AbstractFileItemInfo> getLocalContent(SyncType syncType, Uri EXTERNAL_CONTENT_URI, String[] projection, String where, String[] parameters, String SORT_ORDER) {
        JottaLog.ee(">>>>>>>>>>><syncType>>>" + syncType);
        List<AbstractFileItemInfo> uploadItemList = new ArrayList<>();
        Cursor cursor = null;
        try {
            cursor = MyApplicationAbstract.getAppContext().getContentResolver()
                    .query(EXTERNAL_CONTENT_URI, projection, where, parameters, SORT_ORDER);
            JottaLog.ee("toString>>>" + EXTERNAL_CONTENT_URI.toString());
            JottaLog.ee("Cursor>>>" + cursor);
            if (cursor != null) {
                JottaLog.ee("Cursor count>>>" + cursor.getCount());
            }
            if (cursor != null && cursor.getCount() != 0) {

                uploadItemList = makeUploadItems(cursor, syncType);
                JottaLog.ee("Result size>>>" + uploadItemList.size());
                cursor.close();
            }
        } catch (Exception e) {
            JottaLog.ex(e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return uploadItemList;
    }

    /**
     * Builds one item per row, with column positions fixed per sync type. MMS reads id, date,
     * subject and thread id from columns 0 to 3. SMS reads id, thread id and address from columns
     * 0 to 2, the date from 4 and the body from 5. Media types read path, modified date, size,
     * added date and id from columns 0 to 4. CONTACTS rows and any other type add nothing.
     */
    private static List<AbstractFileItemInfo> makeUploadItems(Cursor cursor, SyncType syncType) {
        List<AbstractFileItemInfo> mediaInfoMap = new ArrayList<>();
        int c = 1;
        if (cursor.moveToFirst()) {
            do {
                if (SyncType.CONTACTS.equals(syncType)) {
                } else if (SyncType.MMS.equals(syncType)) {
                    long mmsId = cursor.getLong(0);
                    // The stored date is treated as seconds and multiplied into millis, for
                    // example 1234567890 becomes 1234567890000.
                    long dateSent = cursor.getLong(1) * 1000;
                    String subject = cursor.getString(2);
                    long threadId = cursor.getLong(3);
                    MmsMessage message = new MmsMessage();
                    message.messageId = mmsId;
                    // Each MMS row triggers further provider queries for its address and parts,
                    // and exceptions from those queries propagate out of this loop.
                    String from = getMmsFrom(mmsId);
                    message.address = from;
                    message.timestamp = dateSent;
                    message.subject = subject;
                    message.threadId = threadId;
                    message.syncType = syncType;
                    getMmsFile(mmsId, message);
                    mediaInfoMap.add(message);
                } else if (SyncType.SMS.equals(syncType)) {
                    long id = cursor.getLong(0);
                    long threadId = cursor.getLong(1);
                    String address = cursor.getString(2);
                    long timestamp = cursor.getLong(4) * 1000;
                    String body = cursor.getString(5);
                    SmsMessage message = new SmsMessage();
                    message.address = address;
                    message.body = body;
                    message.timestamp = timestamp;
                    message.threadId = threadId;
                    message.messageId = id;
                    message.syncType = syncType;
                    mediaInfoMap.add(message);
                } else if (syncType.isMediaType) {
                    MediaFileItemInfo mediaInfo = new MediaFileItemInfo();

                    mediaInfo.localPath = cursor.getString(0);
                    mediaInfo.modifiedDate = cursor.getLong(1);
                    mediaInfo.addedDate = cursor.getLong(3);
                    mediaInfo.fileSize = cursor.getLong(2);
                    mediaInfo.syncType = syncType;
                    mediaInfo._id = cursor.getString(4);

                    mediaInfoMap.add(mediaInfo);
                }
                c++;
            } while (cursor.moveToNext());
        }
        return mediaInfoMap;
    }

    /**
     * Reads the addr rows of one MMS whose type equals the selection value; when several rows
     * match, the last row's address wins. If that address is the placeholder
     * "insert-address-token", a second query with a different type replaces it, again keeping the
     * last row, and the placeholder itself is returned if that query matches nothing. Returns an
     * empty string when the first query matches nothing.
     */
    public static String getMmsFrom(long message_id) {
        String address = "";
        String id = String.valueOf(message_id);
        String selectionAdd = "type = ?";
        String[] projection = new String[]{"address", "type"};
        String[] selectionAddArgs = new String[]{"137"};
        String uriStr = BackupConstants.MMS_CONTENT_URI.buildUpon().appendPath(id).appendPath("addr").build().toString();
        Uri uriAddress = Uri.parse(uriStr);
        Cursor cAdd = null;
        try {
            cAdd = MyApplicationAbstract.getAppContext().getContentResolver().query(uriAddress, projection,
                    selectionAdd, selectionAddArgs, null);
            if (cAdd != null) {
                if (cAdd.moveToFirst()) {
                    do {
                        address = cAdd.getString(cAdd.getColumnIndex("address"));
                    } while (cAdd.moveToNext());
                }
            }
        } finally {
            if (cAdd != null) {
                cAdd.close();
            }
        }

        if (address.contentEquals("insert-address-token")) {
            Cursor curAddr2 = null;
            try {
                curAddr2 = MyApplicationAbstract.getAppContext().getContentResolver().query(uriAddress, projection,
                        "type=151", null, null);
                if (curAddr2 != null) {
                    if (curAddr2.moveToFirst()) {
                        do {
                            address = curAddr2.getString(curAddr2.getColumnIndex("address"));
                        } while (curAddr2.moveToNext());
                    }
                }
            } finally {
                if (curAddr2 != null) {
                    curAddr2.close();
                }
            }
        }

        return address;
    }

    /**
     * Walks every part of the MMS and fills message in place. mimeType is overwritten for each
     * part, so it ends as the last part's content type. A text/plain part sets body, read through
     * its stream when _data is set and from the text column otherwise. A part whose type
     * Utility.filterFile recognises becomes the attachment, Base64-encoded. Later parts overwrite
     * earlier body and file values.
     */
    public static void getMmsFile(long mmsId, MmsMessage message) {
        String id;
        String selectionAdd = "mid=?";
        String[] selectionAddArgs = new String[]{mmsId + ""};
        Uri uriAddress = Uri.parse("content://mms/part");
        String ctype;
        Cursor cAdd = null;
        try {
            cAdd = MyApplicationAbstract.getAppContext().getContentResolver().query(uriAddress, null,
                    selectionAdd, selectionAddArgs, null);
            if (cAdd != null) {
                if (cAdd.moveToFirst()) {
                    do {
                        id = cAdd.getString(cAdd.getColumnIndex("_id"));
                        ctype = cAdd.getString(cAdd.getColumnIndex("ct"));
                        // Slashes become dots before classification, so image/jpeg is passed as
                        // image.jpeg.
                        UploadListItem.ItemType fileType = Utility.filterFile(ctype.replace("/", "."));
                        message.mimeType = ctype;
                        // Only the exact type text/plain counts as message text; every other type
                        // goes on to the attachment check.
                        if ("text/plain".equals(ctype)) {
                            String data = cAdd.getString(cAdd.getColumnIndex("_data"));
                            String body = null;
                            if (data != null) {
                                body = getMmsText(id);
                            } else {
                                body = cAdd.getString(cAdd.getColumnIndex("text"));
                            }

                            message.body = body;
                        } else if (!fileType.equals(UploadListItem.ItemType.UNKNOWN)) {
                            MmsFile file = new MmsFile();
                            file.setType(ctype);
                            file.setBase64EncodedFileChars(getMmsFileAsStream(id));
                            message.file = file;
                        }
                    } while (cAdd.moveToNext());
                }
            }
        } finally {
            if( cAdd!= null ) {
                cAdd.close();
            }
        }

    }

    /**
     * Reads the part as UTF-8 and joins its lines without separators, so line breaks in the text
     * are dropped. An IOException is logged and whatever was read so far is returned.
     */
    private static String getMmsText(String id) {
        Uri partURI = Uri.parse("content://mms/part/" + id);
        InputStream is = null;
        StringBuilder sb = new StringBuilder();
        try {
            is = MyApplicationAbstract.getAppContext().getContentResolver().openInputStream(partURI);
            if (is != null) {
                InputStreamReader isr = new InputStreamReader(is, "UTF-8");
                BufferedReader reader = new BufferedReader(isr);
                String temp = reader.readLine();
                while (temp != null) {
                    sb.append(temp);
                    temp = reader.readLine();
                }
            }
        } catch (IOException e) {
            JottaLog.ex(e);
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    JottaLog.ex(e);
                }
            }
        }
        return sb.toString();
    }

    /**
     * Returns an empty array when opening or reading the part fails with an IOException.
     */
    private static char[] getMmsFileAsStream(String _id) {
        Uri partURI = Uri.parse("content://mms/part/" + _id);
        InputStream is = null;
        char[] mmsFile = new char[]{};
        try {
            is = MyApplicationAbstract.getAppContext().getContentResolver().openInputStream(partURI);
            mmsFile = mmsFileInputStreamToChar(is);
        } catch (IOException e) {
            JottaLog.ex(e);
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    JottaLog.ex(e);
                }
            }
        }
        return mmsFile;
    }



    /**
     * Loads the whole stream into memory before encoding, so memory use grows with the attachment
     * size. An IOException is logged and gives an empty array.
     */
    public static char[] mmsFileInputStreamToChar(InputStream inputStream) {
        char[] mmsFile = new char[]{};

        try {
            byte[] byteArray = IOUtils.toByteArray(inputStream);
            mmsFile = Base64.encode(byteArray);
        } catch (IOException e) {
            JottaLog.ex(e);
        }

        return mmsFile;
    }
}
