/*
 * Accepts a password of 6 to 64 characters of any kind except line terminators; the
 * case-insensitive flag changes nothing here.
 */
package com.elnebex.android.client.utility.validators;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PasswordValidator {
    public static final String PASSWORD_PATTERN = "(?i).{6,64}";

    public boolean validate(final String password) {
        Pattern pattern = Pattern.compile(PASSWORD_PATTERN);
        Matcher matcher = pattern.matcher(password);
        return matcher.matches();
    }
}
