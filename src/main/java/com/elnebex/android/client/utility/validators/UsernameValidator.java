/*
 * Accepts a username of 4 to 32 letters, digits, underscores or hyphens; the separate underscore
 * alternative adds nothing, since \w already includes it.
 */
package com.elnebex.android.client.utility.validators;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class UsernameValidator {
    public static final String USERNAME_REGEX = "(\\w|_|-){4,32}";

    public static boolean validate(String username) {
        Pattern pattern = Pattern.compile(USERNAME_REGEX);
        Matcher matcher = pattern.matcher(username);
        return matcher.matches();
    }
}
