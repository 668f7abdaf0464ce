package com.elnebex.android.client.onboarding.util;

import java.util.Locale;

/**
 * A country with its telephone code, e.g. ("47", "Norway", "NO"). Countries are the same when
 * their ISO codes are.
 */
public class TelephoneCountryCode {

    private final String telephoneCode;
    private final String countryName;
    private final String isoCountry;

    public TelephoneCountryCode(String telephoneCode, String countryName, String isoCountry) {
        this.telephoneCode = telephoneCode;
        this.countryName = countryName;
        this.isoCountry = isoCountry;
    }

    public String getTelephoneCode() {
        return telephoneCode;
    }

    public String getCountryName() {
        return countryName;
    }

    public String getCountryCode() {
        return isoCountry;
    }

    /**
     * True when this is the country of the phone's locale.
     */
    public boolean isMyLocale() {
        return isoCountry.equalsIgnoreCase(Locale.getDefault().getCountry());
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof TelephoneCountryCode && isoCountry.equals(((TelephoneCountryCode) o).isoCountry);
    }

    @Override
    public int hashCode() {
        return isoCountry.hashCode();
    }
}
