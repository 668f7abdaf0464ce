package com.elnebex.android.client.backup.contacts.data;

import java.util.List;

/**
 * What a .contact file holds. Restore reads it back into a Contact, so each name here is the
 * name of the matching Contact field.
 */
public class JsonSerializeableContact {
    public long contactId;
    public String name;
    public String accountType, accountName;
    public String version;
    public List<PhoneNumber> numbers;
    public List<EmailData> emails;
    public List<AddressData> addresses;
}
