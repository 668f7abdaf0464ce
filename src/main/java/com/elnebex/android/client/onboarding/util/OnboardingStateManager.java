/*
 * Keeps the phone signup state as five string and boolean keys behind static setters and getters,
 * all going through one shared instance. Each setter writes one key with apply, which updates the
 * in-memory values at once and writes to disk in the background. Getters return "" or false for
 * keys that were never set, and reset removes all five keys.
 */
package com.elnebex.android.client.onboarding.util;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.elnebex.android.client.ElneBexApp;

/**
 * Static holder for phone signup state in the default SharedPreferences, so values survive process
 * restarts. The instance is built at class load, so ElneBexApp.getAppContext() must already be
 * usable on first access.
 */
public class OnboardingStateManager {

    /**
     * Created eagerly, so the constructor runs on the first touch of any static member.
     */
    private static OnboardingStateManager instance = new OnboardingStateManager();
    private SharedPreferences prefs;

    /**
     * These key names are the stored identities; renaming one leaves values saved under the old
     * name unread.
     */
    private static final String PHONE_VERIFICATION_ID = "PHONE_VERIFICATION_ID";
    private static final String PHONE_IS_VERIFIED = "PHONE_IS_VERIFIED";
    private final static String PHONE_NUMBER = "PHONE_NUMBER";
    private final static String PHONE_USERNAME = "PHONE_USERNAME";
    private final static String PHONE_PRE_SUBSCRIPTION = "PHONE_PRE_SUBSCRIPTION";

    private OnboardingStateManager() {
        prefs = PreferenceManager.getDefaultSharedPreferences(ElneBexApp.getAppContext());
    }

    public static void setNumLoginPreSubscription(String preSubscription) {
        SharedPreferences.Editor editor = instance.prefs.edit();
        editor.putString(PHONE_PRE_SUBSCRIPTION, preSubscription);
        editor.apply();
    }

    /**
     * A missing key reads as "", the same as a stored empty string.
     */
    public static String getNumLoginPreSubscription() {
        return instance.prefs.getString(PHONE_PRE_SUBSCRIPTION, "");
    }

    public static void setNumLoginUsername(String username) {
        SharedPreferences.Editor editor = instance.prefs.edit();
        editor.putString(PHONE_USERNAME, username);
        editor.apply();
    }

    public static String getNumLoginUsername() {
        return instance.prefs.getString(PHONE_USERNAME, "");
    }

    public static void setNumLoginNumber(String phoneNumber) {
        SharedPreferences.Editor editor = instance.prefs.edit();
        editor.putString(PHONE_NUMBER, phoneNumber);
        editor.apply();
    }

    public static String getNumLoginNumber() {
        return instance.prefs.getString(PHONE_NUMBER, "");
    }

    /**
     * back() in ValidateCodeFragment writes "" here, after which this reads the same as an unset
     * id.
     */
    public static void setNumLoginVerificationId(String id) {
        SharedPreferences.Editor editor = instance.prefs.edit();
        editor.putString(PHONE_VERIFICATION_ID, id);
        editor.apply();
    }

    public static String getNumLoginVerificationId() {
        return instance.prefs.getString(PHONE_VERIFICATION_ID, "");
    }

    public static void setNumLoginNumberIsVerified(boolean isVerified) {
        SharedPreferences.Editor editor = instance.prefs.edit();
        editor.putBoolean(PHONE_IS_VERIFIED, isVerified);
        editor.apply();
    }

    public static boolean isNumLoginNumberVerified() {
        // A missing key reads as false, so a fresh install counts as unverified.
        return instance.prefs.getBoolean(PHONE_IS_VERIFIED, false);
    }

    /**
     * All five removals are applied in one batch, after which every getter returns its default.
     */
    public static void reset() {
        SharedPreferences.Editor editor = instance.prefs.edit();
        editor.remove(PHONE_VERIFICATION_ID);
        editor.remove(PHONE_IS_VERIFIED);
        editor.remove(PHONE_NUMBER);
        editor.remove(PHONE_USERNAME);
        editor.remove(PHONE_PRE_SUBSCRIPTION);
        editor.apply();
    }
}
