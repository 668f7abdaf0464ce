package com.elnebex.android.client.backup.contacts.data;

/**
 * A contact's phone number; the field names are the keys of the .contact JSON.
 */
public class PhoneNumber {
    public String phoneNumber;
    public int type;
    public String label;

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setLabel(String label) {
        this.label = label;
    }
}
