/*
 * Reads the postal addresses, phone numbers and emails of one raw contact from the Android
 * contacts provider, and writes a restored contact back as a new raw contact. Writing first picks
 * an account for the contact, then builds one batch of ContentProviderOperations. The first entry
 * inserts the raw contact, and the later entries insert data rows that refer back to it. Every
 * provider access goes through the application context's ContentResolver. Failures are logged with
 * JottaLog rather than thrown, except that writeContact throws when no raw contact id comes back.
 */
package com.elnebex.android.client.backup.contacts;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;

import com.elnebex.android.client.MyApplicationAbstract;
import com.elnebex.android.client.backup.contacts.data.AddressData;
import com.elnebex.android.client.backup.contacts.data.Contact;
import com.elnebex.android.client.backup.contacts.data.EmailData;
import com.elnebex.android.client.backup.contacts.data.PhoneNumber;
import com.elnebex.android.client.logging.JottaLog;
import com.elnebex.android.client.utility.validators.EmailValidator;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class ContactsReaderWriter {

    /**
     * This queries the shared Data table, so the filter needs both the raw contact id and the
     * postal MIME type; without the MIME type, rows of every kind for the contact would match.
     */
    public static List<AddressData> getAddressesForContact(int contactId) {
        List<AddressData> mList = new ArrayList<AddressData>();
        String[] cols = new String[]{ContactsContract.CommonDataKinds.StructuredPostal.FORMATTED_ADDRESS,
                ContactsContract.CommonDataKinds.StructuredPostal.TYPE};
        String where = ContactsContract.Data.RAW_CONTACT_ID + " = ? AND " + ContactsContract.Data.MIMETYPE + " = ?";
        // Selection arguments are strings, so the int id is passed as its decimal text.
        String[] args = new String[]{contactId + "", ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE};
        Cursor cursor = null;
        try {
            cursor = MyApplicationAbstract.getAppContext().getContentResolver().
                    query(ContactsContract.Data.CONTENT_URI, cols, where, args, null);
            if (cursor != null) {
                // Column 0 is the formatted address and column 1 its type, following the order of
                // cols.
                while (cursor.moveToNext()) {

                    AddressData address = new AddressData();
                    address.setAddress(cursor.getString(0));
                    address.setType(cursor.getInt(1));
                    mList.add(address);
                }
            }
        } catch (Exception e) {
            JottaLog.ex(e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return mList;
    }

    /**
     * Phone.CONTENT_URI holds only phone rows, so filtering by raw contact id is enough.
     */
    public static List<PhoneNumber> getPhoneNumbersForContact(int contactID) {

        List<PhoneNumber> numbers = new ArrayList<PhoneNumber>();
        Cursor cursorPhone = null;

        String[] cols = new String[]{
                ContactsContract.CommonDataKinds.Phone.NUMBER,
                ContactsContract.CommonDataKinds.Phone.TYPE,
                ContactsContract.CommonDataKinds.Phone.LABEL};
        String where = ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID + " = ?";
        String[] args = new String[]{contactID + ""};

        try {
            cursorPhone = MyApplicationAbstract.getAppContext().getContentResolver().
                    query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, cols, where, args, null);

            // moveToFirst with do-while reads every row and skips the loop when the cursor is
            // empty. Any failure, including a null cursor, is logged, and the numbers read so far
            // come back.
            if (cursorPhone.moveToFirst()) {
                do {
                    PhoneNumber number = new PhoneNumber();
                    number.setPhoneNumber(cursorPhone.getString(0));
                    number.setType(cursorPhone.getInt(1));
                    number.setLabel(cursorPhone.getString(2));
                    numbers.add(number);
                } while (cursorPhone.moveToNext());
            }

        } catch (Exception e) {
            JottaLog.ex(e);
        } finally {
            if (cursorPhone != null) {
                cursorPhone.close();
            }
        }

        return numbers;
    }

    /**
     * Follows the same pattern as the phone query: Email.DATA holds the address, read along with
     * its type and custom label.
     */
    public static List<EmailData> getEmailsForContact(int contactID) {
        List<EmailData> mList = new ArrayList<EmailData>();
        Cursor cursorEmail = null;
        String[] cols = new String[]{
                ContactsContract.CommonDataKinds.Email.DATA,
                ContactsContract.CommonDataKinds.Email.TYPE,
                ContactsContract.CommonDataKinds.Email.LABEL};
        String where = ContactsContract.CommonDataKinds.Email.RAW_CONTACT_ID + " = ?";
        String[] args = new String[]{contactID + ""};

        try {
            cursorEmail = MyApplicationAbstract.getAppContext().getContentResolver().
                    query(ContactsContract.CommonDataKinds.Email.CONTENT_URI, cols, where, args, null);
            if (cursorEmail != null) {
                if (cursorEmail.moveToFirst()) {
                    do {
                        EmailData mail = new EmailData();
                        mail.setAddress(cursorEmail.getString(0));
                        mail.setType(cursorEmail.getInt(1));
                        mail.setLabel(cursorEmail.getString(2));
                        mList.add(mail);
                    } while (cursorEmail.moveToNext());
                }
            }
        } catch (Exception e) {
            JottaLog.ex(e);
        } finally {
            if (cursorEmail != null) {
                cursorEmail.close();
            }
        }

        return mList;
    }

    /**
     * The account can be null when neither an exact match nor a Google account exists, and
     * insertContact then writes the contact without an account. A contact that the provider did
     * not take throws.
     */
    public static void writeContact(Contact c) throws IOException {
        // insertContact returns null in two cases: when an earlier step or the batch throws, which
        // it logs, and when the first result carries no URI.
        Account account = getAccountForContact(c);

        if (insertContact(c, account) == null) {
            throw new IOException("The contact was not written");
        }
    }

    /**
     * Adds an aggregation exception with TYPE_KEEP_TOGETHER, which makes the provider join the two
     * raw contacts into one contact. A failure is logged and dropped.
     */
    private static void combineRawContacts(String mainId, String otherId) {
        ArrayList<ContentProviderOperation> ops0 = new ArrayList<ContentProviderOperation>();
        ops0.add(ContentProviderOperation.newUpdate(ContactsContract.AggregationExceptions.CONTENT_URI)
                .withValue(ContactsContract.AggregationExceptions.RAW_CONTACT_ID1, mainId)
                .withValue(ContactsContract.AggregationExceptions.RAW_CONTACT_ID2, otherId)
                .withValue(ContactsContract.AggregationExceptions.TYPE, ContactsContract.AggregationExceptions.TYPE_KEEP_TOGETHER)
                .build());
        try {
            MyApplicationAbstract.getAppContext().getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops0);
        } catch (Exception e) {
            JottaLog.ex(e);
        }
    }

    /**
     * Prefers an account whose type and name both equal the contact's stored values. Otherwise it
     * falls back to the first account of type com.google, and returns null when there is none.
     */
    private static Account getAccountForContact(Contact c) {
        Account finalAccount = null;

        String accountType = c.getAccountType();
        String accountName = c.getAccountName();

        AccountManager mAccountManager = AccountManager.get(MyApplicationAbstract.getAppContext());
        Account[] accountsMatch = mAccountManager.getAccountsByType(accountType);
        if (accountsMatch.length != 0) {
            //Accounts of correct type avalable. check names too for exact match
            Account[] allAccounts = accountsMatch;
            // Only the first name match is taken; accounts of the right type with other names are
            // ignored.
            for (Account acc : allAccounts) {
                if (acc.name.equals(accountName)) {
                    //match
                    finalAccount = acc;
                    break;
                }
            }
        }

        //No direct match. try to get google account instead.
        if (finalAccount == null) {
            Account[] accounts = mAccountManager.getAccountsByType("com.google");
            if (accounts.length != 0) {
                finalAccount = accounts[0];
            }
        }

        return finalAccount;
    }

    /**
     * Returns the id of the first visible group of the given account. It returns "1" when no group
     * matches or the query fails, and a null cursor counts as a failure.
     */
    private static String getGroupForAccount(Account acc) {
        String groupId = "1";
        String[] projection = new String[]{ContactsContract.Groups._ID};
        String where = ContactsContract.Groups.GROUP_VISIBLE + " = ?" + " AND " + ContactsContract.Groups.ACCOUNT_TYPE + " = ?" + " AND " + ContactsContract.Groups.ACCOUNT_NAME + " = ? ";
        String[] args = new String[]{"1",
                acc.type,
                acc.name};
        Cursor cursor = null;
        try {
            cursor = MyApplicationAbstract.getAppContext().getContentResolver().query(
                    ContactsContract.Groups.CONTENT_URI,
                    projection,
                    where,
                    args,
                    null);
            // With no matching row, the default id is returned at once; the finally block still
            // closes the cursor.
            if (!cursor.moveToFirst()) {
                return groupId;
            }
            groupId = cursor.getString(0);
        } catch (Exception e) {
            JottaLog.ex(e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return groupId;
    }

    // Friendly warning: This is all very delicate. Be shure to test on all android versions,
    // and both with and without google account etc.
    private static String insertContact(Contact c, Account addToAccount) {
        // The batch order matters. Operation 0 inserts the raw contact, and each later insert uses
        // withValueBackReference to copy the id produced by operation 0 into RAW_CONTACT_ID, so
        // the raw contact insert must stay first. With a null account, type and name stay null and
        // the contact is stored without an account.
        String rawContactID = null;
        ArrayList<ContentProviderOperation> op_list = new ArrayList<ContentProviderOperation>();
        try {
            String name = null;
            String type = null;
            if (addToAccount != null) {
                name = addToAccount.name;
            }
            if (addToAccount != null) {
                type = addToAccount.type;
            }

            //Assign to account
            op_list.add(ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI)
                    .withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, type)
                    .withValue(ContactsContract.RawContacts.ACCOUNT_NAME, name)
                    .build());

            //Add to gorup
            if (addToAccount != null) {
                // Group membership is added only when there is an account, because the group
                // lookup needs its type and name.
                addAccountGroupOperation(op_list, addToAccount);
            }

            //Add name
            op_list.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                    .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                    .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
                    .withValue(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, c.getName())
                    .build());

            // Emails, phones and addresses are appended in that order. Each helper logs its own
            // failure, and any rows it added before failing stay in the batch.
            insertEmailValues(c, op_list);
            insertPhoneValues(c, op_list);
            insertAddressValues(c, op_list);

            //Apply
            ContentProviderResult[] res = MyApplicationAbstract.getAppContext().getContentResolver().applyBatch(ContactsContract.AUTHORITY, op_list);
            // applyBatch runs the operations in order and returns one result per operation. Result
            // 0 belongs to the raw contact insert, and its URI ends in the new raw contact id; for
            // example, a URI ending in /raw_contacts/42 yields "42".
            if (res != null) {
                if (res.length > 0) {
                    Uri uri = res[0].uri;
                    if (uri != null) {
                        rawContactID = uri.getLastPathSegment().trim();
                    }
                }
            }
        } catch (Exception e) {
            // Provider errors, including a rejected batch, are logged and leave the id null.
            JottaLog.ex(e);
        }
        return rawContactID;
    }

    /**
     * Adds a GroupMembership data row for the new raw contact, pointing at the group id that
     * getGroupForAccount returns.
     */
    private static void addAccountGroupOperation(ArrayList<ContentProviderOperation> cpo, Account acc) {
        String accountGroup = getGroupForAccount(acc);
        cpo.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE)
                .withValue(ContactsContract.CommonDataKinds.GroupMembership.GROUP_ROW_ID, accountGroup)
                .build());
    }

    /**
     * Adds one StructuredPostal row per address, with its formatted text and type; an empty list
     * adds nothing.
     */
    private static void insertAddressValues(Contact contact, ArrayList<ContentProviderOperation> op_list) {
        try {

            if (contact.getAddresses().size() > 0) {

                List<AddressData> mList = contact.getAddresses();

                for (AddressData a : mList) {
                    op_list.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                            .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                            .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE)
                            .withValue(ContactsContract.CommonDataKinds.StructuredPostal.FORMATTED_ADDRESS, a.getAddress())
                            .withValue(ContactsContract.CommonDataKinds.StructuredPostal.TYPE, a.getType())
                            .build());
                }
            }

        } catch (Exception e) {
            JottaLog.ex(e);
        }
    }

    /**
     * Number, type and the label read back by getPhoneNumbersForContact are written.
     */
    private static void insertPhoneValues(Contact contact, ArrayList<ContentProviderOperation> op_list) {
        // A failure such as a null number list is logged, and any rows already added stay in the
        // batch.
        try {
            if (contact.getNumbers().size() > 0) {
                List<PhoneNumber> mList = contact.getNumbers();
                for (PhoneNumber p : mList) {
                    op_list.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                            .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                            .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
                            .withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, p.getPhoneNumber())
                            .withValue(ContactsContract.CommonDataKinds.Phone.TYPE, p.getType())
                            .withValue(ContactsContract.CommonDataKinds.Phone.LABEL, p.label)
                            .build());
                }
            }
        } catch (Exception e) {
            JottaLog.ex(e);
        }
    }

    /**
     * Adds one Email row per address, with its type and label, each tied to the raw contact from
     * operation 0.
     */
    private static void insertEmailValues(Contact contact, ArrayList<ContentProviderOperation> op_list) {
        try {

            if (contact.getEmails().size() > 0) {
                List<EmailData> mList = contact.getEmails();
                for (EmailData m : mList) {
                    op_list.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                            .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                            .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE)
                            .withValue(ContactsContract.CommonDataKinds.Email.DATA, m.getAddress())
                            .withValue(ContactsContract.CommonDataKinds.Email.TYPE, m.getType())
                            .withValue(ContactsContract.CommonDataKinds.Email.LABEL, m.label)
                            .build());
                }
            }
        } catch (Exception e) {
            JottaLog.ex(e);
        }
    }

    /**
     * Looks up a raw contact whose data row display name equals the contact's name. It returns the
     * raw_contact_id of the first matching row, or null when nothing matches.
     */
    private static String checkIfContactExists(Contact c) {
        String contactID = null;
        String contactName = c.getName();

        //Workaroud for conversion weirdness on email-like names (i.e. first.last@domain.example)
        EmailValidator validator = new EmailValidator();
        if (validator.validate(contactName)) {
            contactName = contactName.substring(0, contactName.indexOf(".")) + " " +
                    contactName.substring(contactName.indexOf(".") + 1).replace(".", ". ");
        }

        String where = ContactsContract.Data.DISPLAY_NAME + "=?";
        String[] whereParameters = new String[]{contactName};

        String[] project = new String[]{"raw_contact_id"};
        Cursor cursor = null;
        try {
            cursor = MyApplicationAbstract.getAppContext().getContentResolver().query(ContactsContract.Data.CONTENT_URI,
                    project, where,
                    whereParameters, null);

            // Only the first match is used, so a name shared by several contacts returns whichever
            // row the provider lists first.
            if (cursor != null && cursor.moveToFirst()) {
                contactID = cursor.getString(cursor.getColumnIndex("raw_contact_id"));
            }
        } catch (Exception e) {
            JottaLog.ex(e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return contactID;
    }
}
