package com.elnebex.android.client.utility.validators;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class EmailValidator {
    /**
     * A local part, "@", then dot-separated labels ending in a top-level domain of two or more
     * letters, e.g. "first.last@domain.example".
     */
    public static final String EMAIL_PATTERN = "[\\w!#$%&'*+/=?^`{|}~-]+(\\.[\\w!#$%&'*+/=?^`{|}~-]+)*@([A-Za-z0-9]([A-Za-z0-9-]*[A-Za-z0-9])?\\.)+[A-Za-z]{2,}";

    public boolean validate(final String email) {
        Pattern pattern = Pattern.compile(EMAIL_PATTERN);
        Matcher matcher = pattern.matcher(email);
        return matcher.matches();
    }
}
