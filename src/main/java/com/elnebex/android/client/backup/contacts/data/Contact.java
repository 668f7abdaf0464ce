/*
 * Extends the contact record with account details, email, phone and address lists and a pending
 * remote deletion flag, all exposed through plain getters and setters with no other logic.
 */
package com.elnebex.android.client.backup.contacts.data;

import java.util.List;

public class Contact extends BaseContactRecord {
    // Contact details
    public String accountType, accountName;
    public List<EmailData> emails;
    public List<PhoneNumber> numbers;
    public List<AddressData> addresses;

    /**
     * Nothing in this class acts on this flag beyond its accessors and toString.
     */
    public boolean awaitingRemoteDeletion;

    /**
     * Uses the same naming as the parent: the file name depends on contactId alone, for example
     * 42.contact.
     */
    @Override
    public String getFilePath() {
        this.localPath = contactId + ".contact";
        return localPath;
    }

    public boolean isAwaitingRemoteDeletion() {
        return awaitingRemoteDeletion;
    }

    public void setAwaitingRemoteDeletion(boolean awaitingRemoteDeletion) {
        this.awaitingRemoteDeletion = awaitingRemoteDeletion;
    }

    public void setName(String name) {
        // name is an inherited field; neither this class nor its direct parent declares it.
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setAccountType(String accountType) {
        this.accountType = accountType;
    }

    public String getAccountType() {
        return accountType;
    }

    public void setAccountName(String accountName) {
        this.accountName = accountName;
    }

    public String getAccountName() {
        return accountName;
    }

    public void setNumbers(List<PhoneNumber> numbers) {
        this.numbers = numbers;
    }

    public List<PhoneNumber> getNumbers() {
        return numbers;
    }

    public void setEmails(List<EmailData> emails) {
        this.emails = emails;
    }

    public List<EmailData> getEmails() {
        return emails;
    }

    /**
     * Writes contactId only. compositeId and version are left as they were, so equals and hashCode
     * are unaffected.
     */
    public void setId(int id) {
        this.contactId = id;
    }

    /**
     * Returns contactId widened to long, not the compositeId used as the record's identity.
     */
    public long getId() {
        return contactId;
    }

    public void setAddresses(List<AddressData> addresses) {
        this.addresses = addresses;
    }

    public List<AddressData> getAddresses() {
        return addresses;
    }

    @Override
    public String toString() {
        return "Contact{" +
                "genId=" + genId +
                ", contactId=" + contactId +
                ", lastUpdated=" + lastUpdated +
                ", version='" + version + '\'' +
                ", uploaded=" + uploaded +
                "accountType='" +accountType + '\'' +
                ", accountName='" + accountName + '\'' +
                ", awaitingRemoteDeletion=" + awaitingRemoteDeletion +
                ", emails=" + emails +
                ", numbers=" + numbers +
                ", addresses=" + addresses +
                '}';
    }
}
