/*
 * Builds the country picker list by matching every ISO country code known to Locale against a
 * "code,ISO" string-array resource, then sorts the entries by display name. While building it
 * records one entry as the user's country in a static cache. getMyCountry returns that cache and
 * runs getCountries to fill it only when it is still empty.
 */
package com.elnebex.android.client.onboarding.util;

import com.elnebex.android.client.ElneBexApp;
import com.elnebex.android.client.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;

public class PhoneCountryManager {
    /**
     * This field is written only by getCountries and is kept across calls, so later calls can
     * replace it.
     */
    private static TelephoneCountryCode myCountry;

    public static ArrayList<TelephoneCountryCode> getCountries() {

        ArrayList<TelephoneCountryCode> countriesWithCode = new ArrayList<>();
        String[] codeAndCountries = ElneBexApp.getAppContext().getResources().getStringArray(R.array.country_codes);

        String[] countryCodes = Locale.getISOCountries();

        for (String country : countryCodes) {
            Locale locale = new Locale("", country);
            String code = null;
            for (String codeAndCountry : codeAndCountries) {
                // Each resource entry is split on the comma, with index 0 as the dialing code and
                // index 1 as the ISO code, e.g. "1,US" gives code "1" for "US".
                String[] codeAndIso = codeAndCountry.split(",");
                if (codeAndIso[1].equals(country)) {
                    code = codeAndIso[0];
                    TelephoneCountryCode telephoneCountryCode =
                            new TelephoneCountryCode(code, locale.getDisplayCountry(), country);
                    // && binds tighter than ||, so an entry is chosen if it matches the user's
                    // locale, or as a fallback when nothing is chosen yet and its country code is
                    // "NO". A later locale match overwrites that fallback.
                    if (telephoneCountryCode.isMyLocale() || myCountry == null && telephoneCountryCode.getCountryCode().equals("NO")) {
                        myCountry = telephoneCountryCode;
                    }
                    countriesWithCode.add(telephoneCountryCode);
                    // Only the first matching resource entry is used for each country; countries
                    // with no entry are left out of the list.
                    break;
                }
            }
        }

        // Sort countries by name
        Collections.sort(countriesWithCode, new Comparator<TelephoneCountryCode>() {
            @Override
            public int compare(TelephoneCountryCode telephoneCountryCode, TelephoneCountryCode t1) {
                // Plain String.compareTo orders by character values, so this is case-sensitive and
                // not locale-aware.
                return telephoneCountryCode.getCountryName().compareTo(t1.getCountryName());
            }
        });
        return countriesWithCode;
    }

    public static TelephoneCountryCode getMyCountry() {
        if (myCountry != null) {
            return myCountry;
        } else {
            // This can still return null when no entry matched the locale or the fallback.
            getCountries();
            return myCountry;
        }
    }
}
