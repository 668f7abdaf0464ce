/*
 * Holds a customer account as Gson deserializes it from JSON, with snake_case keys mapped to
 * fields, and copies its identity into Crashlytics user data.
 */
package com.elnebex.android.client.backend.jpapi.models;

import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.google.gson.annotations.SerializedName;

public class Customer extends BaseResponse {

    private static Customer sCustomer;
    private static final String TAG = "Customer";

    public String username;
    public String name;
    public String email;
    @SerializedName("account_type")
    public String accountType;
    @SerializedName("subscription_type")
    public String subscriptionType;
    @SerializedName("locked_cause")
    public String lockedCause;
    @SerializedName("read_locked")
    public boolean readLocked;
    @SerializedName("write_locked")
    public boolean writeLocked;
    @SerializedName("language_code")
    public String languageCode;
    @SerializedName("country_code")
    public String countryCode;
    @SerializedName("business_usage")
    public String businessUsage;
    @SerializedName("business_quota")
    public String businessQuota;
    public long usage;
    public long quota;

    /**
     * Gson can use this no-argument constructor, so fields missing from the JSON keep Java
     * defaults: null strings, false flags, and zero usage and quota.
     */
    public Customer() {

    }

    @Override
    public String toString() {
        // When the response carries an error, only the error is printed and the customer fields
        // are left out.
        if (super.getError() != null) {
            return "Customer{" +
                    "error='" + super.getError() + '\'' +
                    '}';
        }
        return "Customer{" +
                "name='" + name + '\'' +
                ", username='" + username + '\'' +
                ", email='" + email + '\'' +
                ", account_type='" + accountType + '\'' +
                ", subscriptionType='" + subscriptionType + '\'' +
                ", usage='" + usage + '\'' +
                ", quota='" + quota + '\'' + '}';
    }

    /**
     * The customer must be non-null. Its username, email and name are passed to Crashlytics as
     * they are, and the username is also logged at debug level.
     */
    public static void updateCrashlyticsUserData(Customer customer) {
        Log.d(TAG, "updateCrashlyticsUserData: " + customer.username);
        Crashlytics.setUserIdentifier(customer.username);
        Crashlytics.setUserEmail(customer.email);
        Crashlytics.setUserName(customer.name);
    }
}
