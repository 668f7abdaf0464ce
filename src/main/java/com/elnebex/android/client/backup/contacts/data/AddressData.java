package com.elnebex.android.client.backup.contacts.data;

/**
 * A contact's postal address, formatted; the field names are the keys of the .contact JSON.
 */
public class AddressData {
    public String address;
    public int type;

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
}
