package com.elnebex.android.client.backup.contacts.data;

/**
 * A contact's e-mail address; the field names are the keys of the .contact JSON.
 */
public class EmailData {
    public String address;
    public int type;
    public String label;

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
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
