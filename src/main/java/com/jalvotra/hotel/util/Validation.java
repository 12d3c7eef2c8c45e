/*
 * Static checks that clear any old error on the field, test its trimmed text and set a message
 * when the check fails, returning the result.
 */
package com.jalvotra.hotel.util;

import android.widget.EditText;

import java.util.regex.Pattern;

/**
 * Form checks: each one marks the field with an error text and says whether it is valid.
 */
public class Validation {
    private static final Pattern EMAIL = Pattern.compile("^[_A-Za-z0-9+-]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9-]+)*\\.[A-Za-z]{2,}$");
    private static final String REQUIRED_MSG = "Harus diisi";
    private static final String EMAIL_MSG = "Email tidak valid";

    public static boolean hasText(EditText editText) {
        editText.setError(null);
        if (editText.getText().toString().trim().length() == 0) {
            editText.setError(REQUIRED_MSG);
            return false;
        }
        return true;
    }

    public static boolean isEmailAddress(EditText editText, boolean required) {
        String text = editText.getText().toString().trim();
        editText.setError(null);
        if (required && !hasText(editText)) return false;
        // An empty optional field passes; an empty required one has already failed in hasText.
        if (text.length() > 0 && !EMAIL.matcher(text).matches()) {
            editText.setError(EMAIL_MSG);
            return false;
        }
        return true;
    }
}
