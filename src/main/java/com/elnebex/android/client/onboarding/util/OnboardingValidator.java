/*
 * Static checks for the onboarding forms. Each validate method returns false on null before any
 * pattern or validator runs, and isEmptyString passes straight to Utility.
 */
package com.elnebex.android.client.onboarding.util;

import com.elnebex.android.client.utility.Utility;
import com.elnebex.android.client.utility.validators.EmailValidator;
import com.elnebex.android.client.utility.validators.UsernameValidator;

/**
 * The checks the onboarding forms run before they call the server.
 */
public class OnboardingValidator {

    /**
     * An optional "+" and 8 to 15 digits, as "+4712345678", "004712345678" or "12345678".
     */
    public static final String PHONE_PATTERN = "\\+?[0-9]{8,15}";

    public static boolean isEmptyString(String value) {
        return Utility.isEmptyString(value);
    }

    public static boolean validateEmail(String email) {
        return email != null && new EmailValidator().validate(email);
    }

    public static boolean validatePhone(String phone) {
        // String.matches needs the whole string to fit the pattern, so "+4712345678" passes but
        // "+47 1234 5678" fails on its spaces.
        return phone != null && phone.matches(PHONE_PATTERN);
    }

    public static boolean validateUsername(String username) {
        return username != null && UsernameValidator.validate(username);
    }
}
